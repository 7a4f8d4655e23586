/*
 * Triple-DES secret key holding 24 bytes, copied at construction from the given offset. Odd parity
 * is forced on each eight-byte third through DESKeyGenerator.adjustParity. getEncoded returns
 * copies, equals compares bytes with MessageDigest.isEqual, readObject swaps in a private copy,
 * and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;

class DESedeKey implements SecretKey {


	
	/**
	 * Fixed serial version. Changing it stops previously serialized keys from being read.
	 */
	static final long serialVersionUID = -7197786037005065777L;


	
	/**
	 * Always 24 bytes with odd parity per byte after construction. finalize clears it and sets it
	 * to null.
	 */
	private byte[] key;

	private static final String[] STRINGS = new String[6];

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
			case 0: mask = 114; break;
			case 1: mask = 52; break;
			case 2: mask = 123; break;
			case 3: mask = 43; break;
			default: mask = 87; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

    DESedeKey(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    DESedeKey(byte[] keyBytes, int offset) throws InvalidKeyException {

		// The check counts the bytes available past offset. For example, a 30-byte array passes
		// with offset 6 (24 left) and fails with offset 7 (23 left).
		if (keyBytes == null || (keyBytes.length - offset < DESedeKeySpec.DES_EDE_KEY_LEN))
			throw new InvalidKeyException(STRINGS[2]);
		key = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
		System.arraycopy(keyBytes, offset, key, 0, DESedeKeySpec.DES_EDE_KEY_LEN);
      // adjustParity covers eight bytes from its offset, so it is called for bytes 0-7, 8-15 and
      // 16-23.
      DESKeyGenerator.adjustParity(key, 0);
      DESKeyGenerator.adjustParity(key, 8);
      DESKeyGenerator.adjustParity(key, 16);
	}

	/**
	 * Synchronized with finalize's clearing. It returns a copy, so callers cannot change the
	 * stored key.
	 */
	public synchronized byte[] getEncoded() {

		return key.clone();
	}

	public String getAlgorithm() {
		return STRINGS[1];
	}

	public String getFormat() {
		return STRINGS[0];
	}

	public int hashCode() {

		int tmp = 0;

		// The loop starts at index 1, so key[0] does not affect the sum. Each signed byte is
		// weighted by its index, and the total is XORed with a fixed string's hash.
		for (int i = 1; i < key.length; i++) {
			tmp += key[i] *i;
		}
		return tmp ^ STRINGS[3].hashCode();
	}

	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (!(obj instanceof SecretKey))
			return false;

		String thatAlgorithm = ((SecretKey) obj).getAlgorithm();

		// The other key's algorithm must match either of two names, ignoring case.
		if (!(thatAlgorithm.equalsIgnoreCase(STRINGS[4])
				|| (thatAlgorithm.equalsIgnoreCase(STRINGS[5])))) {
			return false;
		}

		byte[] thatKey = ((SecretKey) obj).getEncoded();

		boolean ret = MessageDigest.isEqual(key, thatKey);

		// The other key's encoded copy is zeroed once the comparison is done.
		Arrays.fill(thatKey, (byte)0x00);

		return ret;
	}

    private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // The deserialized array is replaced by a copy held only by this key.
        this.key = key.clone();
    }

    protected void finalize()
       throws Throwable
        {
        try {
            synchronized (this) {
                if (key != null) {
                    Arrays.fill(key, (byte)0x00);
                    key = null;
                }
            }
        }
        finally {
            super.finalize();
        }
    }
}
