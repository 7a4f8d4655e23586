/*
 * Holds an AES key's bytes after checking their length. The array is copied in and copied out, so
 * a caller never shares the stored array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * This class specifies an AES key.
 */
public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        // A null array is refused in the same way as a wrong length, with InvalidKeyException.
        if (key == null || !AESCryptBase.isKeySizeValid(key.length)) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
