/*
 * Holds the eight-byte initialization vector for DES and converts it between an IvParameterSpec, a
 * DER OCTET STRING, and a hex-dump string. Either init path sets iv, and the getters only read it,
 * so they see null if called before init. The format arguments are ignored, and both encoded paths
 * share one DER form.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters extends AlgorithmParametersSpi {

	/**
	 * Exactly eight bytes once set, and null before any init.
	 */
	private byte[] iv;

	private static final String[] STRINGS = new String[9];

	static {
		for (int i = 0; i < STRINGS.length; i++) {
			STRINGS[i] = decode("");
		}
	}

	// Decodes an obfuscated string constant.
	private static String decode(String s) {
		// Each char is XORed with a mask chosen by its position modulo 5, and the result is
		// interned.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 2; break;
			case 1: mask = 70; break;
			case 2: mask = 39; break;
			case 3: mask = 25; break;
			default: mask = 81; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {

		if (! (paramSpec instanceof IvParameterSpec))
			throw new InvalidParameterSpecException(STRINGS[3]);

		byte[] tmp = ((IvParameterSpec)paramSpec).getIV();
		if (tmp.length != 8)
			throw new InvalidParameterSpecException(STRINGS[4]);

		// A private copy is stored, so later changes to the caller's array do not touch it.
		iv = tmp.clone();
	}

	protected void engineInit(byte[] params) throws IOException {
		DerInputStream der;
		try {
			// If the DER reader indexes past the buffer, the error is rethrown as the IOException
			// this method declares.
			der = new DerInputStream(params);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}
		byte[] tmp = der.getOctetString();
		// The input must hold exactly one encoded value. For example, 04 08 followed by eight
		// bytes (ten bytes in all) passes, but one extra trailing byte fails.
		if (der.available() != 0) {
			throw new IOException(STRINGS[6]);
		}
		if (tmp.length != 8) {
			throw new IOException(STRINGS[5]);
		}
		iv = tmp;
	}


	protected void engineInit(byte[] params, String format) throws IOException
	{
		engineInit(params);
	}


	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
			Class<T> paramSpec)
					throws InvalidParameterSpecException {

		try {
			// Any requested type that is the named class or a subtype of it gets a new
			// IvParameterSpec over iv. Every other type throws.
			Class<?> c = Class.forName(STRINGS[0]);
			if (c.isAssignableFrom(paramSpec)) {

				return paramSpec.cast(new IvParameterSpec(iv));
			}

			throw new InvalidParameterSpecException(STRINGS[1]);
		} catch (ClassNotFoundException e) {

			throw new InvalidParameterSpecException(STRINGS[2] + e.getMessage());
		}
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		DerOutputStream der = new DerOutputStream();
		// For an eight-byte iv this is tag 0x04, length 0x08, then the IV, ten bytes in all.
		der.putOctetString(iv);
		return der.toByteArray();
	}



	protected byte[] engineGetEncoded(String format) throws IOException	{

		return engineGetEncoded();
	}

	protected String engineToString() {
		// The result is a fixed prefix, then the hex dump of iv, then a fixed suffix.
		String s = STRINGS[7]; 
		HexDumpEncoder encoder = new HexDumpEncoder();
		s += encoder.encodeBuffer(iv);
		s += STRINGS[8];
		return s;
	}

}
