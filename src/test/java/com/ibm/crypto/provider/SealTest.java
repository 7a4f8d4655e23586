/*
 * Exercises the SEAL cipher through the JCA. It round-trips a message and a wrapped key, using
 * keys from both the generator and the factory. It also checks that a megabyte of output from
 * encrypting zeros contains no repeated 1024-byte block.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SealTest {

    @BeforeAll
    static void install() {
        // Runs once before all the tests, which is why the method must be static.
        Security.addProvider(IBMJCE.getInstance());
    }

    /**
     * Every call builds and initialises a new Cipher, so each encryption and decryption starts
     * from a fresh init with the same key.
     */
    private static byte[] run(int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("SEAL", "IBMJCE");
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    @Test
    void roundTripsAMessageAndAWrappedKey() throws Exception {
        SecretKey generated = KeyGenerator.getInstance("SEAL", "IBMJCE").generateKey();
        byte[] bytes = new byte[20];
        bytes[3] = 42;
        // A 20-byte spec with a single non-zero byte exercises the factory path alongside the
        // generated key.
        SecretKey fromFactory = SecretKeyFactory.getInstance("SEAL", "IBMJCE")
                .generateSecret(new SealKeySpec(bytes));
        // The message is 5000 bytes whose values cycle through 0 to 255 because of the byte cast.
        byte[] message = new byte[5000];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        for (SecretKey key : new SecretKey[] { generated, fromFactory }) {
            byte[] ciphertext = run(Cipher.ENCRYPT_MODE, key, message);
            // Equal lengths show that SEAL adds no padding and no header.
            assertEquals(message.length, ciphertext.length);
            assertArrayEquals(message, run(Cipher.DECRYPT_MODE, key, ciphertext));

            Cipher cipher = Cipher.getInstance("SEAL", "IBMJCE");
            SecretKeySpec wrappedKey = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "DES");
            // The same Cipher object is re-initialised, first for wrap and then for unwrap.
            cipher.init(Cipher.WRAP_MODE, key);
            byte[] wrapped = cipher.wrap(wrappedKey);
            cipher.init(Cipher.UNWRAP_MODE, key);
            // SecretKeySpec equality compares the algorithm and the bytes, so this shows the DES
            // bytes came back under the name DES.
            assertEquals(wrappedKey, cipher.unwrap(wrapped, "DES", Cipher.SECRET_KEY));
            // Asking for the unwrapped bytes as an RSA public or private key must fail with
            // InvalidKeyException.
            assertThrows(InvalidKeyException.class, () -> cipher.unwrap(wrapped, "RSA", Cipher.PUBLIC_KEY));
            assertThrows(InvalidKeyException.class, () -> cipher.unwrap(wrapped, "RSA", Cipher.PRIVATE_KEY));
        }
    }

    @Test
    void keyStreamHasNoRepeatedBlock() throws Exception {
        SecretKey key = KeyGenerator.getInstance("SEAL", "IBMJCE").generateKey();
        // Encrypting 1 MiB of zeros gives 1024 slices of 1024 bytes each.
        ByteBuffer stream = ByteBuffer.wrap(run(Cipher.ENCRYPT_MODE, key, new byte[1024 * 1024]));
        Set<ByteBuffer> blocks = new HashSet<>();
        for (int off = 0; off < stream.capacity(); off += 1024) {
            // ByteBuffer equality and hash codes depend on the remaining content, so identical
            // blocks collapse to one entry in the set.
            blocks.add(stream.slice(off, 1024));
        }
        // A count of 1024 means no two of the 1024 slices are equal.
        assertEquals(1024, blocks.size());
    }
}
