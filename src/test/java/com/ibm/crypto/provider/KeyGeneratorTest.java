/*
 * Runs each key generator through its default size, a chosen size and a refused size, with one CSV
 * row for each algorithm.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Security;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KeyGeneratorTest {

    @ParameterizedTest
    @CsvSource({ "AES, 16, 256, 32, 100", "DES, 8, 56, 8, 64", "Blowfish, 16, 448, 56, 456", "RC4, 16, 40, 5, 12",
            "SEAL, 20, 160, 20, 128" })
    void generatesKeysOfDefaultAndChosenSize(String algorithm, int defaultBytes, int chosenBits, int chosenBytes,
            int refusedBits) throws Exception {
        Security.addProvider(IBMJCE.getInstance());
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, "IBMJCE");
        assertEquals(defaultBytes, generator.generateKey().getEncoded().length);
        generator.init(chosenBits);
        byte[] key = generator.generateKey().getEncoded();
        assertEquals(chosenBytes, key.length);
        if (algorithm.equals("DES")) {
            for (byte b : key) {
                // bitCount(...) & 1 is 1 when a byte has an odd number of set bits. For example,
                // 0x01 passes and 0x03 fails.
                assertEquals(1, Integer.bitCount(b & 0xFF) & 1, "DES key bytes have odd parity");
            }
        }
        // The refused size must throw InvalidParameterException rather than being rounded or
        // clamped.
        assertThrows(InvalidParameterException.class, () -> generator.init(refusedBits));
    }
}
