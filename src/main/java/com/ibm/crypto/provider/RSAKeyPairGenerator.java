package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
    private int keySize = 2048;
    private BigInteger publicExponent;
    java.security.SecureRandom random = null;
    private static final String[] strings;

    // Builds the XOR-masked message table.
    static {
        String[] decoded = new String[10];
        String[] target = decoded;
        int i = 0;
        String string = "";
        int nextState = -1;
        decodeLoop:
        for (;;) {
            int state = nextState;
            char[] cs = string.toCharArray();
            int length = cs.length;
            char[] chars = cs;
            for (int pos = 0; pos < length; pos++) {
                char[] buffer = chars;
                int at = pos;
                char c = buffer[at];
                char mask;
                switch (pos % 5) {
                case 0:
                    mask = (char) 87;
                    break;
                case 1:
                    mask = (char) 14;
                    break;
                case 2:
                    mask = (char) 61;
                    break;
                case 3:
                    mask = (char) 17;
                    break;
                default:
                    mask = (char) 125;
                    break;
                }
                buffer[at] = (char) (c ^ mask);
            }
            string = new String(chars);
            string = string.intern();
            switch (state) {
            case 0:
                target[i] = string;
                target = decoded;
                i = 2;
                string = "";
                nextState = 1;
                break;
            case 1:
                target[i] = string;
                target = decoded;
                i = 3;
                string = "";
                nextState = 2;
                break;
            case 2:
                target[i] = string;
                target = decoded;
                i = 4;
                string = "";
                nextState = 3;
                break;
            case 3:
                target[i] = string;
                target = decoded;
                i = 5;
                string = "";
                nextState = 4;
                break;
            case 4:
                target[i] = string;
                target = decoded;
                i = 6;
                string = "";
                nextState = 5;
                break;
            case 5:
                target[i] = string;
                target = decoded;
                i = 7;
                string = "";
                nextState = 6;
                break;
            case 6:
                target[i] = string;
                target = decoded;
                i = 8;
                string = "";
                nextState = 7;
                break;
            case 7:
                target[i] = string;
                target = decoded;
                i = 9;
                string = "";
                nextState = 8;
                break;
            case 8:
                target[i] = string;
                strings = decoded;
                break decodeLoop;
            default:
                target[i] = string;
                target = decoded;
                i = 1;
                string = "";
                nextState = 0;
                break;
            }
        }
    }
    
    @Override
    public void initialize(AlgorithmParameterSpec algorithmparameterspec,
			   java.security.SecureRandom securerandom)
	throws InvalidAlgorithmParameterException {
	if (!(algorithmparameterspec instanceof RSAKeyGenParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[5]);
	} 
	RSAKeyGenParameterSpec rsakeygenparameterspec = 
	    (RSAKeyGenParameterSpec) algorithmparameterspec;
	int i = rsakeygenparameterspec.getKeysize();
	publicExponent = rsakeygenparameterspec.getPublicExponent();
	
	random = securerandom;
	if (i % 8 != 0) {
	    throw new InvalidAlgorithmParameterException(strings[3]);
	} 
	try {
	    RSAKeyFactory.checkKeyLengths(i, publicExponent, 512, 65536);
	} catch (InvalidKeyException invalidkeyexception) {
	    throw new InvalidAlgorithmParameterException(strings[4],
							 invalidkeyexception);
	}
	keySize = i;
	if (publicExponent == null)
	    publicExponent = RSAKeyGenParameterSpec.F4;
	else {
	    if (publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0) {
		throw new InvalidAlgorithmParameterException(strings[2]);
	    } 
	    if (publicExponent.bitLength() > i) {
		throw new InvalidAlgorithmParameterException(strings[1]);
	    } 
	} 
    }
    
    @Override
    public void initialize(int i,
			   java.security.SecureRandom securerandom) {

	if (i % 8 != 0) {
	    throw new InvalidParameterException(strings[0]);
	} 
	try {
	    RSAKeyFactory.checkKeyLengths(i, RSAKeyGenParameterSpec.F4,
					  512, 65536);
	} catch (InvalidKeyException invalidkeyexception) {
	    throw new InvalidParameterException(invalidkeyexception
						    .getMessage());
	} 
	keySize = i;
	random = securerandom;
	publicExponent = RSAKeyGenParameterSpec.F4;
    }
    
    public void initialize(int i) {
    if (i % 8 != 0) {
        throw new InvalidParameterException(strings[7]);
    } 
    keySize = i;
    try {
        random = java.security.SecureRandom.getInstance(strings[6]);
    } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
        random = new java.security.SecureRandom();
    } 
    publicExponent = RSAKeyGenParameterSpec.F4;
    try {
        RSAKeyFactory.checkKeyLengths(i, publicExponent, 512, 65536);
    } catch (InvalidKeyException invalidkeyexception) {
        throw new InvalidParameterException(strings[8]);
    } 
	}
    
    @Override
    public KeyPair generateKeyPair() {
    if (random == null) {
        random = null;
        try {
        random = java.security.SecureRandom.getInstance(strings[9]);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) { /* empty */
    	}
        if (random == null)
        random = new java.security.SecureRandom();
    } 
    BigInteger exponent;
    if (publicExponent != null)
		exponent = publicExponent;
	else 
		exponent = RSAKeyGenParameterSpec.F4;
    do {
        BigInteger p = new BigInteger(keySize / 2, 10, random);
        BigInteger q = new BigInteger(keySize / 2, 10, random);
        BigInteger modulus = p.multiply(q);
        if (modulus.bitLength() != keySize)
		continue;		// to the outer do-while loop
        BigInteger gcd_p_1;
        BigInteger gcd_q_1;
        BigInteger gcd_product_p_q_1;
		BigInteger gcd;
        BigInteger privateExponent;
        BigInteger privateExponent_p;
        BigInteger privateExponent_q;
        BigInteger crtCoefficient;
        gcd_p_1 = p.subtract(BigInteger.ONE);
        gcd_q_1 = q.subtract(BigInteger.ONE);
        gcd_product_p_q_1 = gcd_p_1.multiply(gcd_q_1);
        gcd = exponent.gcd(gcd_product_p_q_1);
        if (!gcd.equals(BigInteger.ONE))
		continue;		// to the outer do-while loop
        privateExponent = exponent.modInverse(gcd_product_p_q_1);
        privateExponent_p = privateExponent.mod(gcd_p_1);
        privateExponent_q = privateExponent.mod(gcd_q_1);
        crtCoefficient = q.modInverse(p);
        try {
        RSAPublicKey rsapublickey = new RSAPublicKey(modulus, exponent);
        RSAPrivateCrtKey rsaprivatecrtkey = new RSAPrivateCrtKey(modulus
                    ,
                    privateExponent,
                    exponent,
                    p,
                    q,
                    privateExponent_p,
                    privateExponent_q,
                    crtCoefficient);
		return new KeyPair(rsapublickey, rsaprivatecrtkey);
        } catch (InvalidKeyException invalidkeyexception) {
        throw new ProviderException(invalidkeyexception.getMessage());
    } 
    } while (true);
    }
}
