/*
 * Serves as the SecretKey for AES. It checks the length as AESKeySpec does and keeps a private
 * copy of the bytes. It reports AES as its algorithm and RAW as its format, and gives a fresh copy
 * each time it is asked for its encoding.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class AESSecretKey implements SecretKey {

    static final long serialVersionUID = -2830627411358543418L;

    private final byte[] key;

    AESSecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || !AESCryptBase.isKeySizeValid(key.length)) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return "AES";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
