package com.ibm.crypto.provider;

/**
 * Marks the classes that serve GCM parameters.
 */
interface GcmAlgorithmParams {
}
