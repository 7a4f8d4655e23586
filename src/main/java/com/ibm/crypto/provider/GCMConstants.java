package com.ibm.crypto.provider;

/**
 * Marks the classes that share the GCM constants.
 */
interface GCMConstants {
}
