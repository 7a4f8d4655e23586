/*
 * Generates RSA key pairs for the JCA key pair generator interface. One of three initialize
 * overloads records the key size, public exponent and random source, and generateKeyPair then
 * draws two half-size probable primes until their product has exactly the requested bit length and
 * the exponent is coprime to (p-1)(q-1). Sizes must be multiples of 8 and pass
 * RSAKeyFactory.checkKeyLengths with bounds 512 and 65536. Without any initialize call the
 * defaults are 2048 bits, exponent F4 and a random source chosen on first use. Messages come from
 * a table built once at class load.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
    /**
     * Default used when generateKeyPair runs before any initialize overload has set a size.
     */
    private int keySize = 2048;
    /**
     * Stays null until an initialize overload sets it; generateKeyPair then falls back to F4.
     */
    private BigInteger publicExponent;
    /**
     * Package-private; null makes generateKeyPair pick a source lazily.
     */
    SecureRandom random = null;
    /**
     * Message table indexed by the initialize overloads and generateKeyPair, written once by the
     * static initializer below.
     */
    private static final String[] strings;

    // Builds the XOR-masked message table.
    static {
        String[] decoded = new String[10];
        String[] target = decoded;
        int i = 0;
        String string = "";
        int nextState = -1;
        // Each pass XORs the current string with a five-value repeating mask, interns it and
        // stores it at slot i, and its state then selects the next slot. Starting from state -1
        // (the default case) slot 0 is filled first, and state 8 fills slot 9 and publishes the
        // array, so all ten slots are written in order before the loop exits.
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
                // The mask depends only on the position mod 5, e.g. position 7 gives 7 % 5 = 2 and
                // mask 61.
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
    public void initialize(AlgorithmParameterSpec params,
			   SecureRandom random)
	throws InvalidAlgorithmParameterException {
	// Validation order: spec type, multiple of 8, then the length check with the spec's exponent.
	// Once the type check passes, publicExponent and random are assigned before the size checks,
	// so a later rejection leaves them changed while keySize keeps its old value.
	if (!(params instanceof RSAKeyGenParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[5]);
	} 
	RSAKeyGenParameterSpec rsaSpec = 
	    (RSAKeyGenParameterSpec) params;
	int keysize = rsaSpec.getKeysize();
	publicExponent = rsaSpec.getPublicExponent();
	
	this.random = random;
	if (keysize % 8 != 0) {
	    throw new InvalidAlgorithmParameterException(strings[3]);
	} 
	try {
	    RSAKeyFactory.checkKeyLengths(keysize, publicExponent, 512, 65536);
	} catch (InvalidKeyException e) {
	    throw new InvalidAlgorithmParameterException(strings[4],
							 e);
	}
	keySize = keysize;
	// A null exponent in the spec means F4, which skips the two range checks below.
	if (publicExponent == null)
	    publicExponent = RSAKeyGenParameterSpec.F4;
	else {
	    // Exponents below F0 (3) are rejected.
	    if (publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0) {
		throw new InvalidAlgorithmParameterException(strings[2]);
	    } 
	    // For example, a 512-bit key with a 513-bit exponent is rejected.
	    if (publicExponent.bitLength() > keysize) {
		throw new InvalidAlgorithmParameterException(strings[1]);
	    } 
	} 
    }
    
    @Override
    public void initialize(int keysize,
			   SecureRandom random) {

	// Same size rules as above with F4 assumed; no field changes unless both checks pass, and the
	// checker's own message is passed on.
	if (keysize % 8 != 0) {
	    throw new InvalidParameterException(strings[0]);
	} 
	try {
	    RSAKeyFactory.checkKeyLengths(keysize, RSAKeyGenParameterSpec.F4,
					  512, 65536);
	} catch (InvalidKeyException e) {
	    throw new InvalidParameterException(e
						    .getMessage());
	} 
	keySize = keysize;
	this.random = random;
	publicExponent = RSAKeyGenParameterSpec.F4;
    }
    
    /**
     * Not an override; it picks a named SecureRandom algorithm from the table and falls back to
     * the platform default when that algorithm is unavailable.
     */
    public void initialize(int keysize) {
    if (keysize % 8 != 0) {
        throw new InvalidParameterException(strings[7]);
    } 
    keySize = keysize;
    try {
        random = SecureRandom.getInstance(strings[6]);
    } catch (NoSuchAlgorithmException e) {
        random = new SecureRandom();
    } 
    publicExponent = RSAKeyGenParameterSpec.F4;
    // This length check runs after keySize, random and publicExponent have already been assigned.
    try {
        RSAKeyFactory.checkKeyLengths(keysize, publicExponent, 512, 65536);
    } catch (InvalidKeyException e) {
        throw new InvalidParameterException(strings[8]);
    } 
	}
    
    @Override
    public KeyPair generateKeyPair() {
    if (random == null) {
        try {
        random = SecureRandom.getInstance(strings[9]);
        } catch (NoSuchAlgorithmException e) { /* empty */
    	}
        // getInstance throws instead of returning null, so null here means the lookup failed.
        if (random == null)
        random = new SecureRandom();
    } 
    BigInteger exponent;
    if (publicExponent != null)
		exponent = publicExponent;
	else 
		exponent = RSAKeyGenParameterSpec.F4;
    do {
        // The BigInteger(bits, certainty, random) constructor yields a probable prime of exactly
        // that bit length with error probability below 2^-10. For keySize 2048 each prime has 1024
        // bits and their product has 2047 or 2048 bits.
        BigInteger p = new BigInteger(keySize / 2, 10, random);
        BigInteger q = new BigInteger(keySize / 2, 10, random);
        BigInteger modulus = p.multiply(q);
        // A continue inside do-while jumps to the always-true condition, so a short modulus just
        // restarts with fresh primes.
        if (modulus.bitLength() != keySize)
		continue;		// to the outer do-while loop
        BigInteger pMinusOne;
        BigInteger qMinusOne;
        BigInteger phi;
		BigInteger gcd;
        BigInteger privateExponent;
        BigInteger primeExponentP;
        BigInteger primeExponentQ;
        BigInteger crtCoefficient;
        pMinusOne = p.subtract(BigInteger.ONE);
        qMinusOne = q.subtract(BigInteger.ONE);
        phi = pMinusOne.multiply(qMinusOne);
        // e must be coprime to phi for modInverse to exist, e.g. e = 3 and p = 7 fail because p -
        // 1 = 6 shares the factor 3.
        gcd = exponent.gcd(phi);
        if (!gcd.equals(BigInteger.ONE))
		continue;		// to the outer do-while loop
        privateExponent = exponent.modInverse(phi);
        primeExponentP = privateExponent.mod(pMinusOne);
        primeExponentQ = privateExponent.mod(qMinusOne);
        // qInv = q^-1 mod p, the CRT coefficient; RSAPrivateCrtKey recomputes it if it has to swap
        // the primes so that p > q.
        crtCoefficient = q.modInverse(p);
        try {
        RSAPublicKey publicKey = new RSAPublicKey(modulus, exponent);
        RSAPrivateCrtKey privateKey = new RSAPrivateCrtKey(modulus
                    ,
                    privateExponent,
                    exponent,
                    p,
                    q,
                    primeExponentP,
                    primeExponentQ,
                    crtCoefficient);
		return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeyException e) {
        // A rejected key ends the loop with an unchecked ProviderException instead of retrying.
        throw new ProviderException(e.getMessage());
    } 
    } while (true);
    }
}
