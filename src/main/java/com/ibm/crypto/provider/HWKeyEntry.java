/*
 * Holds one key-ring key entry as package-private fields with no checks and no copies. Code in the
 * package sets and reads the fields directly.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key entry of a key ring: its protected private key and its certificate chain.
 */
class HWKeyEntry {

    String alias;

    String certOwner;

    Date date;

    byte[] encToken;

    X509Certificate[] chain;

    int keyType;
}
