/*
 * Encrypts a private key's encoding with a password-based cipher. It then packages the ciphertext
 * together with the cipher's parameters, so the result holds everything except the password needed
 * to decrypt it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects a private key under a password: its PKCS#8 encoding encrypted with PBES2, as the encoding
 * of an EncryptedPrivateKeyInfo.
 */
final class KeyProtector {

    private static final String ALGORITHM = "PBEWithHmacSHA256AndAES_256";

    private final char[] password;

    KeyProtector(char[] password) {
        // The password is copied, so clearing the caller's array later does not change what
        // protect uses.
        this.password = password.clone();
    }

    byte[] protect(PrivateKey key) throws GeneralSecurityException, IOException {
        // A new random 20-byte salt is made on every call, so two protections of the same key give
        // different output.
        byte[] salt = new byte[20];
        new SecureRandom().nextBytes(salt);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password)),
                new PBEParameterSpec(salt, 10000));
        byte[] encrypted = cipher.doFinal(key.getEncoded());
        // EncryptedPrivateKeyInfo knows the parameters by their scheme's name
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2");
        // The parameters are taken from the initialised cipher, so they include the IV it
        // generated as well as the salt and the iteration count.
        params.init(cipher.getParameters().getEncoded());
        return new EncryptedPrivateKeyInfo(params, encrypted).getEncoded();
    }
}
