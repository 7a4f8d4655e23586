/*
 * Serves as the SecretKey for single DES. It keeps only the first eight bytes of its input and
 * passes its own copy to DESKeyGenerator.adjustParity before storing it.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

final class DESKey implements SecretKey {

    static final long serialVersionUID = 7724971015953279128L;

    private final byte[] key;

    DESKey(byte[] keyBytes) throws InvalidKeyException {
        // Longer input is accepted. For example, a 24-byte array yields a key made of its first 8
        // bytes.
        if (keyBytes == null || keyBytes.length < DESKeySpec.DES_KEY_LEN) {
            throw new InvalidKeyException("DES key must be 8 bytes");
        }
        // The trimmed copy means the parity step works on this object's array and never on the
        // caller's.
        key = Arrays.copyOf(keyBytes, DESKeySpec.DES_KEY_LEN);
        DESKeyGenerator.adjustParity(key, 0);
    }

    public String getAlgorithm() {
        return "DES";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
