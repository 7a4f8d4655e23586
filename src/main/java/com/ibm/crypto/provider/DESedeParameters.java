/*
 * Stores the eight-byte IV used with triple-DES and moves it between an IvParameterSpec, a DER
 * OCTET STRING encoding, and a hex-dump string. Both init routes validate the length and set iv.
 * The getters, encoders and toString only read it and see null before init. Format arguments are
 * ignored, so all encoding requests produce the same DER form.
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

public final class DESedeParameters extends AlgorithmParametersSpi {

	/**
	 * Eight bytes after a successful init, and null before.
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
		// Each char is XORed with a mask picked by its position modulo 5, and the result is
		// interned.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 68; break;
			case 1: mask = 77; break;
			case 2: mask = 37; break;
			case 3: mask = 94; break;
			default: mask = 40; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}


	protected void engineInit(AlgorithmParameterSpec paramSpec)
    		throws InvalidParameterSpecException {

		if (! (paramSpec instanceof IvParameterSpec))
    		throw new InvalidParameterSpecException(STRINGS[0]);

		byte[] tmp = ((IvParameterSpec)paramSpec).getIV();
		if (tmp.length != 8)
    		throw new InvalidParameterSpecException(STRINGS[1]);

		// A private copy is stored, so changes to the caller's array do not affect it.
		iv = tmp.clone();
	}

	protected void engineInit(byte[] params) throws IOException {
		DerInputStream der;
		try {
			// If malformed input drives the DER reader out of bounds, the error is turned into the
			// IOException this method declares.
			der = new DerInputStream(params);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}
		byte[] tmp = der.getOctetString();
		// Trailing bytes are rejected, so the buffer must be exactly one OCTET STRING. For
		// example, 04 08 plus eight bytes is accepted, and a following extra byte is not.
		if (der.available() != 0)
			throw new IOException(STRINGS[8]);
		if (tmp.length != 8)
			throw new IOException(STRINGS[7]);
		iv = tmp;
	}


	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
			Class<T> paramSpec)
			throws InvalidParameterSpecException {

		try {
			// The named class decides which spec types are allowed. A request for it or any
			// subtype gets a fresh IvParameterSpec over iv.
			Class<?> c = Class.forName(STRINGS[5]);

			if (c.isAssignableFrom(paramSpec)) {

				return paramSpec.cast(new IvParameterSpec(iv));
			}

			throw new InvalidParameterSpecException(STRINGS[6]);
		} catch (ClassNotFoundException e) {

			throw new InvalidParameterSpecException(STRINGS[4] + e.getMessage());
		}
	}


	protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream der = new DerOutputStream();
        // An eight-byte iv encodes as 0x04, 0x08, then the IV bytes, ten bytes in all.
        der.putOctetString(iv);
        return der.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {

        return engineGetEncoded();
    }

    protected String engineToString() {
        // A fixed prefix, the hex dump of iv, and a fixed suffix are joined in that order.
        String s = STRINGS[2];
        HexDumpEncoder encoder = new HexDumpEncoder();
        s += encoder.encodeBuffer(iv);
        s += STRINGS[3];
        return s;
    }

}
