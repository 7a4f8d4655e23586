/*
 * Triple-DES cipher that supplies its DESedeEngine, default mode name, block size and key size to
 * the shared buffering cipher base class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class DESedeCipher extends AbstractBufferingCipher
implements BlockCipherInfo {

	/**
	 * Both names are computed by decode when the class loads, before any constructor runs.
	 */
	private static final String defaultMode = decode("");
	private static final String algorithm = decode("");

	// Decodes an obfuscated string constant.
	private static String decode(String s) {
		// Each char is XORed with a mask chosen by its position modulo 5, and the result is
		// interned.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 6; break;
			case 1: mask = 56; break;
			case 2: mask = 87; break;
			case 3: mask = 119; break;
			default: mask = 96; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public DESedeCipher() {}

	public DESedeCipher(String name, String spec)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		super(name, spec);
	}



	@Override
	protected void createEngine() {
		engine = new DESedeEngine();
	}

	@Override
	protected String getDefaultMode() {
		return defaultMode;
	}

	protected int engineGetBlockSize() {
		// Triple-DES works on eight-byte blocks.
		return 8;
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		byte[] keyBytes = key.getEncoded();
		// Only 24-byte encodings (three eight-byte DES keys) are accepted. The reported 168 counts
		// 56 effective bits per key, with parity bits excluded.
		if (keyBytes.length != 24) {
			throw new InvalidKeyException();
		}
		return 168;
	}
}
