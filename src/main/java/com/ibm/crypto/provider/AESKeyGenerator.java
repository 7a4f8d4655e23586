/*
 * Generates random AES secret keys of a configured byte length. The length defaults to 16 bytes
 * and changes only through engineInit with a bit size that divides by 8 into a size AESCryptBase
 * accepts; initialization with a parameter spec is refused. The random source is the one
 * engineInit supplied, or else it is created on the first engineGenerateKey call by trying the
 * algorithm named by strings[0] and falling back to a default SecureRandom.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AESKeyGenerator extends KeyGeneratorSpi {
    /**
     * Null until set by engineInit or filled in lazily by engineGenerateKey; passing null to
     * engineInit keeps it null, which triggers the lazy creation.
     */
    private SecureRandom random;
    /**
     * Length in bytes, not bits.
     */
    private int keyLength;
    private static final String[] strings;
    
    public AESKeyGenerator() {
        this.random = null;
        this.keyLength = 16;
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(AESKeyGenerator.strings[3]);
        }
    }
    
    @Override
    protected void engineInit(final SecureRandom random) {
        this.random = random;
    }
    
    @Override
    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(AESKeyGenerator.strings[1]);
    }
    
    @Override
    protected void engineInit(final int keySize, final SecureRandom random) {
        // The size is in bits and must divide by 8 first: 256 gives 32 bytes to validate, while
        // 130 fails at 130 % 8 = 2.
        if (keySize % 8 != 0 || !AESCryptBase.isKeySizeValid(keySize / 8)) {
            throw new InvalidParameterException(AESKeyGenerator.strings[2]);
        }
        // The new length is stored only after validation, and then the random source is replaced
        // through the one-argument engineInit.
        this.keyLength = keySize / 8;
        this.engineInit(random);
    }
    
    @Override
    protected SecretKey engineGenerateKey() {
        // The lazily created source is kept in the field, so later keys reuse it.
        if (this.random == null) {
            try {
                this.random = SecureRandom.getInstance(AESKeyGenerator.strings[0]);
            }
            catch (NoSuchAlgorithmException ex) {
                this.random = new SecureRandom();
            }
        }
        final byte[] keyBytes = new byte[this.keyLength];
        this.random.nextBytes(keyBytes);
        SecretKey key;
        try {
            // An InvalidKeyException from AESSecretKey makes this method return null rather than
            // throw.
            key = new AESSecretKey(keyBytes);
        }
        catch (InvalidKeyException ex) {
            key = null;
        }
        return key;
    }
    
    static {
        // Unmask the XOR-encoded message and name table
        final String[] table = new String[4];
        // Starting at step -1, the default case fills slot 0, case 0 fills slot 1, case 1 slot 2
        // and case 2 slot 3, after which the table is published to strings. Each decode XORs the
        // characters with five masks cycling by position mod 5.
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
                        mask = 114;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 105;
                        break;
                    default:
                        mask = 30;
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
}
