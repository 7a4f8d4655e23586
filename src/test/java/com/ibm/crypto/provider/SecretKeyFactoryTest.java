/*
 * Gives each secret-key factory its own spec class, and then a SecretKeySpec holding the same
 * bytes, and expects those bytes back both times. It also checks that null and unrelated specs are
 * refused. A separate test shows MARS refusing a key of the wrong length.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SecretKeyFactoryTest {

    @ParameterizedTest
    @ValueSource(strings = { "AES", "MARS", "RC2", "RC4", "SEAL" })
    void generatesSecretsFromItsOwnSpecAndFromSecretKeySpec(String algorithm) throws Exception {
        Security.addProvider(IBMJCE.getInstance());
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, "IBMJCE");
        // SEAL gets 20 bytes and the others get 16. The test relies on every factory accepting
        // that length.
        byte[] bytes = new byte[algorithm.equals("SEAL") ? 20 : 16];
        for (int i = 0; i < bytes.length; i++) {
            // The values i*7+1 run 1, 8, 15 up to 106 for 16 bytes, so a factory that zeroed or
            // reordered the key would fail the comparison.
            bytes[i] = (byte) (i * 7 + 1);
        }
        KeySpec ownSpec;
        switch (algorithm) {
            case "AES": ownSpec = new AESKeySpec(bytes); break;
            case "MARS": ownSpec = new MarsKeySpec(bytes); break;
            case "RC2": ownSpec = new RC2KeySpec(bytes); break;
            case "RC4": ownSpec = new RC4KeySpec(bytes); break;
            default: ownSpec = new SealKeySpec(bytes); break;
        }
        // getEncoded must return the original bytes, whichever spec made the key.
        assertArrayEquals(bytes, factory.generateSecret(ownSpec).getEncoded());
        assertArrayEquals(bytes, factory.generateSecret(new SecretKeySpec(bytes, algorithm)).getEncoded());
        // A null spec must give InvalidKeySpecException rather than NullPointerException.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(null));
        // A PBEKeySpec is a spec that none of these factories accept.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new PBEKeySpec(new char[] { 'x' })));
    }

    @Test
    void refusesAMarsKeyOfWrongLength() throws Exception {
        Security.addProvider(IBMJCE.getInstance());
        SecretKeyFactory factory = SecretKeyFactory.getInstance("MARS", "IBMJCE");
        // SecretKeySpec itself accepts 15 bytes, so the refusal must come from the MARS factory's
        // own length check.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new SecretKeySpec(new byte[15], "MARS")));
    }
}
