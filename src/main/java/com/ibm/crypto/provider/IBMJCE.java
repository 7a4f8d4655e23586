/*
 * Maps each type.algorithm name to a class name in this package and offers one shared instance.
 * The JCA loads a named class only when that service is first requested. The static checks all
 * apply the same test: a class passes only when its code source equals IBMJCE's own.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The JCE provider: registers this package's services under their standard names.
 */
public final class IBMJCE extends Provider {

    static final long serialVersionUID = 6452487342813958161L;

    /**
     * Created when the class loads. getInstance always returns this same object, so installing it
     * and then looking it up by name returns the same object.
     */
    private static final IBMJCE instance = new IBMJCE();

    public IBMJCE() {
        // IBMJCE is the name that getInstance(..., "IBMJCE") calls use to select this provider.
        super("IBMJCE", "1.0", "Key generators, secret-key factories, the SEAL cipher and GCM parameters");
        // A class name that is misspelled here shows up only when that service is first requested,
        // as NoSuchAlgorithmException.
        put("KeyGenerator.AES", "com.ibm.crypto.provider.AESKeyGenerator");
        put("KeyGenerator.DES", "com.ibm.crypto.provider.DESKeyGenerator");
        put("KeyGenerator.Blowfish", "com.ibm.crypto.provider.BlowfishKeyGenerator");
        put("KeyGenerator.RC4", "com.ibm.crypto.provider.RC4KeyGenerator");
        put("KeyGenerator.SEAL", "com.ibm.crypto.provider.SealKeyGenerator");
        put("SecretKeyFactory.AES", "com.ibm.crypto.provider.AESKeyFactory");
        put("SecretKeyFactory.MARS", "com.ibm.crypto.provider.MarsSecretKeyFactory");
        put("SecretKeyFactory.RC2", "com.ibm.crypto.provider.RC2SecretKeyFactory");
        put("SecretKeyFactory.RC4", "com.ibm.crypto.provider.RC4SecretKeyFactory");
        put("SecretKeyFactory.SEAL", "com.ibm.crypto.provider.SealSecretKeyFactory");
        put("Cipher.SEAL", "com.ibm.crypto.provider.Seal");
        put("AlgorithmParameters.GCM", "com.ibm.crypto.provider.GCMParameters");
        put("AlgorithmParameterGenerator.GCM", "com.ibm.crypto.provider.GCMParameterGenerator");
    }

    public static IBMJCE getInstance() {
        return instance;
    }

    /*
     * A class passes when it was loaded from this provider's own code source.
     */
    static boolean verifyClass(Class<?> clazz) {
        // If IBMJCE's own code source is null, every class fails. A class whose code source is
        // null also fails, because no non-null code source equals null.
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        return own != null && own.equals(clazz.getProtectionDomain().getCodeSource());
    }

    /**
     * isClassVerified, isAuthorized, isTrusted and check only delegate to verifyClass, so all five
     * always give the same answer.
     */
    static boolean isClassVerified(Class<?> clazz) {
        return verifyClass(clazz);
    }

    static boolean isAuthorized(Class<?> clazz) {
        return verifyClass(clazz);
    }

    static boolean isTrusted(Class<?> clazz) {
        return verifyClass(clazz);
    }

    static boolean check(Class<?> clazz) {
        return verifyClass(clazz);
    }
}
