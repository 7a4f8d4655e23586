/*
 * Carries one key-ring record unchanged from the code that reads a ring to the code that uses it.
 * The constructor stores the arrays it is given, and the getters return those same arrays without
 * copying. A change made through any holder is therefore seen by all of them, and nothing here
 * checks that the usage, key type or length values agree with each other.
 */
package com.ibm.crypto.provider;

/**
 * One record of a RACF key ring: its DER certificate, usage (2 a trusted certificate, 8 a key), owner
 * and, for a key, its length, type (1 RSA, 4 DSA, 7 EC) and PKCS#8 encoding.
 */
final class RACFObject {

    private final byte[] cert;

    private final int usage;

    private final String certOwner;

    private final int keyLength;

    private final int keyType;

    private final byte[] key;

    RACFObject(byte[] cert, int usage, String certOwner, int keyLength, int keyType, byte[] key) {
        this.cert = cert;
        this.usage = usage;
        this.certOwner = certOwner;
        this.keyLength = keyLength;
        this.keyType = keyType;
        this.key = key;
    }

    byte[] getCert() {
        return cert;
    }

    int getUsage() {
        return usage;
    }

    String getCertOwner() {
        return certOwner;
    }

    int getKeyLength() {
        return keyLength;
    }

    int getKeyType() {
        return keyType;
    }

    byte[] getKey() {
        return key;
    }
}
