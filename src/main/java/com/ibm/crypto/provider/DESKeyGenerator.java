/*
 * Generates random single-DES keys. An init call either stores the random source or rejects the
 * request. Each key generation fills eight bytes, forces odd parity on every byte, and draws again
 * until DESKeySpec no longer reports the bytes as weak. If no random source was supplied, one is
 * created on the first key generation and kept for later calls. DESedeKey also calls adjustParity
 * on each of its eight-byte blocks.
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
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi {


	/**
	 * Null until an init call or the first key generation sets it. After that, every key from this
	 * instance uses it.
	 */
	private SecureRandom random = null;

	private static final String[] STRINGS = new String[4];

	static {
		for (int i = 0; i < STRINGS.length; i++) {
			STRINGS[i] = decode("");
		}
	}

	// Decodes an obfuscated string constant.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 34; break;
			case 1: mask = 36; break;
			case 2: mask = 81; break;
			case 3: mask = 50; break;
			default: mask = 60; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}


	public DESKeyGenerator() {		
		if (!IBMJCE.verifyClass(getClass())) {
			throw new SecurityException(STRINGS[0]);
		}

	}


	protected void engineInit(SecureRandom rand) {
		random = rand;
	}


	protected void engineInit(AlgorithmParameterSpec params,
			SecureRandom rand)
					throws InvalidAlgorithmParameterException {
		// No parameter spec is supported, so this overload always throws.
		throw new InvalidAlgorithmParameterException(STRINGS[2]);
	}


	protected void engineInit(int keySize, SecureRandom rand) {
		// Only 56, the effective DES key length in bits, is accepted. Any other size throws before
		// the random source is stored.
		if (keySize != 56) {
			throw new InvalidParameterException(STRINGS[3]);
		}
		engineInit(rand);
	}

	protected SecretKey engineGenerateKey() {
		byte[] keyBytes = new byte[DESKeySpec.DES_KEY_LEN];
		DESKey key = null;

		try {

			// The named algorithm is tried first, and the platform default SecureRandom is used if
			// it is unavailable.
			if (random == null)
				try {

					random = SecureRandom.getInstance(STRINGS[1]);
				} catch (NoSuchAlgorithmException e) {
					random = new SecureRandom();
				}


			// Parity is set before the weak-key test, and each retry replaces all eight bytes.
			do {
				random.nextBytes(keyBytes);

				adjustParity(keyBytes, 0);
			} while (DESKeySpec.isWeak(keyBytes, 0));
			key = new DESKey(keyBytes);

		} catch (InvalidKeyException e) {

		}
		// Null only if DESKey's constructor threw InvalidKeyException, which the catch above
		// discards.
		return key;
	}

	/**
	 * Sets the low bit of each of the eight bytes starting at off so that each byte has an odd
	 * count of one bits. A null array is ignored, and off+8 must not exceed the array length.
	 */
	static void adjustParity(byte[] key, int off) {
		if (key == null) return;
		for (int i = 0; i < DESKeySpec.DES_KEY_LEN; i++) {
			int tmp = key[off + i] & 0xFE;
			// Example: 0x06 has two bits set above bit 0, so bit 0 becomes 1, giving 0x07. 0x02
			// has one bit set, so it stays 0x02.
			tmp |= (Integer.bitCount(tmp) & 1) ^ 1;
			key[off + i] = (byte)tmp;
		}
	}
}
