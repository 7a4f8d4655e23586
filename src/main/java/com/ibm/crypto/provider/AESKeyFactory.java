/*
 * Converts between AES key specifications and AESSecretKey objects for the JCA SecretKeyFactory
 * service. engineGenerateSecret accepts an AESKeySpec or a SecretKeySpec and builds the key from
 * the spec's bytes. engineGetKeySpec checks the key's algorithm and format against table names and
 * returns a new AESKeySpec. engineTranslateKey returns an AESSecretKey unchanged and otherwise
 * chains engineGetKeySpec into engineGenerateSecret. Every message and name comes from the strings
 * table the static initializer fills, and construction fails when the provider's class check does.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AESKeyFactory extends SecretKeyFactorySpi {
    /**
     * Fourteen entries, indexed directly by the methods below; assigned once, after the static
     * initializer has set every slot.
     */
    private static final String[] strings;

    @Override
    protected SecretKey engineGenerateSecret(final KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new InvalidKeySpecException(AESKeyFactory.strings[0]);
        }
        // A null spec and an unsupported spec type end in the same exception and message,
        // strings[0].
        if (keySpec instanceof AESKeySpec || keySpec instanceof SecretKeySpec) {
            try {
                if (keySpec instanceof SecretKeySpec) {
                    // The raw bytes of a generic SecretKeySpec are rewrapped in an AESKeySpec, so
                    // that constructor's checks apply before the key is built.
                    final byte[] encoded = ((SecretKeySpec)keySpec).getEncoded();
                    final AESKeySpec aesKeySpec = new AESKeySpec(encoded);
                    return new AESSecretKey(aesKeySpec.getKey());
                }
                final AESKeySpec aesKeySpec = (AESKeySpec)keySpec;
                return new AESSecretKey(aesKeySpec.getKey());
            }
            catch (InvalidKeyException ex) {
                // A rejected key becomes an InvalidKeySpecException that keeps the cause's message
                // after the strings[1] prefix.
                throw new InvalidKeySpecException(AESKeyFactory.strings[1] + ex.getMessage());
            }
        }
        throw new InvalidKeySpecException(AESKeyFactory.strings[0]);
    }

    @Override
    protected KeySpec engineGetKeySpec(final SecretKey key, final Class<?> clazz) throws InvalidKeySpecException {
        try {
            // Algorithm and format are compared case-insensitively against strings[11] and
            // strings[12]; a null key fails this test and gets strings[9].
            if (key != null && key.getAlgorithm().equalsIgnoreCase(AESKeyFactory.strings[11]) && key.getFormat().equalsIgnoreCase(AESKeyFactory.strings[12])) {
                // The accepted spec class is resolved by name at run time. The requested clazz
                // must be that class or a subclass of it, and a null clazz is refused.
                final Class<?> specClass = Class.forName(AESKeyFactory.strings[7]);
                if (clazz == null || !specClass.isAssignableFrom(clazz)) {
                    throw new InvalidKeySpecException(AESKeyFactory.strings[6]);
                }
                // An InvalidKeySpecException thrown inside this try is not caught by the handlers
                // below and reaches the caller unchanged; only InvalidKeyException and
                // ClassNotFoundException are remapped.
                return new AESKeySpec(key.getEncoded());
            }
            else {
                throw new InvalidKeySpecException(AESKeyFactory.strings[9]);
            }
        }
        catch (InvalidKeyException ex) {
            throw new InvalidKeySpecException(AESKeyFactory.strings[8]);
        }
        catch (ClassNotFoundException ex) {
            throw new InvalidKeySpecException(AESKeyFactory.strings[10] + ex.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(final SecretKey key) throws InvalidKeyException {
        try {
            // This check uses strings[5] and strings[4], which are separate entries from the ones
            // engineGetKeySpec compares against.
            if (key == null || !key.getAlgorithm().equalsIgnoreCase(AESKeyFactory.strings[5]) || !key.getFormat().equalsIgnoreCase(AESKeyFactory.strings[4])) {
                throw new InvalidKeyException(AESKeyFactory.strings[2]);
            }
            // An AESSecretKey is returned as the same object, not rebuilt.
            if (key instanceof AESSecretKey) {
                return key;
            }
            // Any other key takes a round trip through its key spec and back. A failure in either
            // step is rethrown as InvalidKeyException with strings[3], dropping the original
            // message, while the InvalidKeyException thrown above passes through untouched.
            final AESKeySpec aesKeySpec = (AESKeySpec)this.engineGetKeySpec(key, AESKeySpec.class);
            return this.engineGenerateSecret(aesKeySpec);
        }
        catch (InvalidKeySpecException ex) {
            throw new InvalidKeyException(AESKeyFactory.strings[3]);
        }
    }

    static {
        // Unmask the XOR-encoded message and name table
        final String[] table = new String[14];
        // step decides which slot is filled next. Starting at -1, the default case stores the
        // first decoded string in slot 0; each case k then stores into slot k + 1 and moves to
        // step k + 1, and case 12 stores slot 13 and publishes the table. Each pass decodes
        // encoded with five masks cycling by position mod 5.
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            final int current = step;
            final char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int mask;
                switch (i % 5) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            final String decoded = new String(chars).intern();
            switch (current) {
                case 0: {
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                }
                case 1: {
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                }
                case 2: {
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                }
                case 3: {
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                }
                case 4: {
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue;
                }
                case 5: {
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue;
                }
                case 6: {
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    step = 7;
                    continue;
                }
                case 7: {
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    step = 8;
                    continue;
                }
                case 8: {
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    step = 9;
                    continue;
                }
                case 9: {
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    step = 10;
                    continue;
                }
                case 10: {
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    step = 11;
                    continue;
                }
                case 11: {
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    step = 12;
                    continue;
                }
                case 12: {
                    target[index] = decoded;
                    // Publishing only here means strings is never seen partly filled.
                    strings = table;
                    break;
                }
                default: {
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
                }
            }
            break;
        }
    }

    public AESKeyFactory() {
        // Instances are refused with a SecurityException carrying strings[13] when the provider's
        // class check fails.
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(AESKeyFactory.strings[13]);
        }
    }
}
