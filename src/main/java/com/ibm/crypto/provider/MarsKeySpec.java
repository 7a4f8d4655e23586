/*
 * Holds a MARS key's bytes, accepting only 16, 24 or 32 of them. A null array is refused in the
 * same way as a wrong length. The array is copied in and copied out, so a caller never shares the
 * stored array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * This class specifies a MARS key.
 */
public class MarsKeySpec implements KeySpec {

    private final byte[] key;

    public MarsKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new InvalidKeyException("MARS key must be 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
