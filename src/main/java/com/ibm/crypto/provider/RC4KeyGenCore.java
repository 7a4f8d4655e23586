/*
 * Stores a key size and a random source, and makes SecretKeySpec keys tagged with the name given
 * at construction. The random bytes are not checked in any way.
 */
package com.ibm.crypto.provider;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates RC4 keys of 1 to 256 bytes, 16 unless a size is given.
 */
final class RC4KeyGenCore {

    private final String name;

    private int keySizeBytes = 16;

    private SecureRandom random = null;

    RC4KeyGenCore(String name) {
        this.name = name;
    }

    void init(SecureRandom random) {
        this.random = random;
    }

    void init(int keySize, SecureRandom random) {
        // The size is given in bits. For example, 40 passes and gives 5 bytes, 12 fails for not
        // being a multiple of 8, and 2056 fails for being above 2048.
        if (keySize % 8 != 0 || keySize < 8 || keySize > 2048) {
            throw new InvalidParameterException("RC4 key size must be a multiple of 8 from 8 to 2048 bits");
        }
        // A size that is refused throws before this line, so an earlier valid size and random
        // source stay in effect.
        keySizeBytes = keySize / 8;
        init(random);
    }

    SecretKey generateKey() {
        // If init was never called, or was called with null, a new SecureRandom is made on first
        // use and kept for later keys.
        if (random == null) {
            random = new SecureRandom();
        }
        byte[] keyBytes = new byte[keySizeBytes];
        random.nextBytes(keyBytes);
        return new SecretKeySpec(keyBytes, name);
    }
}
