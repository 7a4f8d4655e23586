/*
 * Produces random Blowfish secret keys for the JCE key-generator framework. The key length
 * defaults to 16 bytes, and only the size-based init changes it. Generation supplies its own
 * SecureRandom if no init gave one, fills a byte array of the chosen length and wraps it in a
 * SecretKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
    Generates Blowfish keys
**/
public final class BlowfishKeyGenerator extends KeyGeneratorSpi {
	private SecureRandom random = null;
	private int keySizeBytes = 16;  /*128 bits */
    

	public BlowfishKeyGenerator() {
		super();
		// Construction fails with SecurityException unless the provider reports this class as
		// verified, so no usable instance exists without that check passing.
		if (!IBMJCE.isClassVerified(getClass())) {
			throw new SecurityException(strings[2]);
		}

	}


	/**
        Initializes the Key Generator.
    **/
	protected void engineInit(SecureRandom random) {
		this.random = random;
	}

	/**
        Initializes the Key Generator.
    **/
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(strings[3]);
	}


	/**
        Initializes the Key Generator.
    **/
	protected void engineInit(int keySize, SecureRandom random) {

		// Accepted sizes are whole bytes from 32 to 448 bits inclusive. For example, 256 gives 32
		// bytes, while 100 (not a multiple of 8) and 512 are both rejected.
		if (((keySize % 8) != 0) || (keySize < 32) || (keySize > 448)) {
			throw new InvalidParameterException(strings[4]);
		}

		this.keySizeBytes = (keySize / 8);		
		// A rejected size throws before this point, so both the earlier size and the earlier
		// random source stay unchanged.
		engineInit(random);
	}


	/**
        Generates a key.
    **/
	protected SecretKey engineGenerateKey() {
		// A null random means no init ran or init passed null. A named SecureRandom algorithm is
		// tried first, and the platform default is used if that algorithm is unavailable.
		if (this.random == null) {
			try {
				this.random = SecureRandom.getInstance(strings[0]);
			}
			catch (NoSuchAlgorithmException e) {
				this.random = new SecureRandom();
			}
		}

		byte[] keyBytes = new byte[this.keySizeBytes];
		this.random.nextBytes(keyBytes);		
		return new SecretKeySpec(keyBytes, strings[1]);
	}
    
    
    private static final String strings[];
    
    static {
    	String[] temp_strings = new String[]{
				"",
				"",
				"",
				"",
				""
		};
    	char[] t;
    	char[] hashKey = new char[]{0x0B, 0x74, 0x16, 0x46, 0x31};
    	for(int i = 0; i < temp_strings.length; i++) {
    		t = temp_strings[i].toCharArray();
    		for(int j = 0, len = t.length; j<len; t[j] = (char) ((int)t[j]^(int)hashKey[j++%hashKey.length])) {/*empty*/}
    		temp_strings[i] = new String(t).intern();
    	}
    	strings = new String[temp_strings.length];
    	for(int i = 0; i < temp_strings.length; strings[i] = temp_strings[i++]) {/*empty*/}
    	temp_strings = null;
    }
}
