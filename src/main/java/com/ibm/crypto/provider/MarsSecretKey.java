/*
 * Holds a 16-, 24- or 32-byte symmetric key as a SecretKey. The constructors copy the bytes after
 * an offset into a private array, and getEncoded hands out clones of it. equals compares bytes
 * with MessageDigest.isEqual and then zeroes the other key's returned array. Algorithm and format
 * names come from a string table that a static initializer builds once by XOR-ing each character
 * with a mask picked by position modulo five. Deserialization re-clones the array and finalize
 * zeroes it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class MarsSecretKey implements SecretKey {

	/**
	 * Serial version UID.
	 */
	static final long serialVersionUID = 7035674341296138699L;

	/**
	 * Owned copy of the key bytes, replaced by a clone in readObject and zeroed then set to null
	 * by finalize.
	 */
	private byte[] key = null;
	
	private static final String[] constantStrings;

	/*
	 * Initialize a MarsSecretKey with a symmetric key.
	 */
	MarsSecretKey(byte[] key) throws InvalidKeyException {
		
		this(key, 0);
	}

	/*
	 * Initialize a MarsSecretKey with an offset in the symmetric key.
	 */
	MarsSecretKey(byte[] key, int offset) throws InvalidKeyException {
		
		if (key != null) {
			// The checked length is what remains after offset: a 40-byte array with offset 8
			// leaves 32 bytes and is accepted, while offset 0 on the same array gives 40 and is
			// rejected.
			if ((key.length - offset) == 16 || (key.length - offset) == 24
					|| (key.length - offset) == 32) {
				byte[] newKey = new byte[key.length - offset];
				// Copying means later changes to the caller's array do not reach this key.
				System.arraycopy(key, offset, newKey, 0, newKey.length);
				this.key = newKey;
			}
			else 
				throw new InvalidKeyException(constantStrings[2]);
		}
		else 
			throw new InvalidKeyException(constantStrings[2]);
	}

	/* (non-Javadoc)
	 * @see javax.crypto.SecretKey#getEncoded()
	 */
	@Override
	public synchronized byte[] getEncoded() {
		// The clone lets callers wipe or change their copy without touching the stored bytes;
		// synchronized so it cannot run while finalize clears the array.
		return key.clone();
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	@Override
	public String getAlgorithm() {
		return constantStrings[0];
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		return constantStrings[4];
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int retval = 0;
		// Index-weighted byte sum, starting at index 1: bytes {5, 3, 2} give 3*1 + 2*2 = 7, which
		// is then XORed with a table string's hash.
		for (int i=1; i<this.key.length; i++) {
			retval += this.key[i] * i;
	      }
		return retval ^ constantStrings[3].hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (! (obj instanceof SecretKey)) {
			return false;
		}
		
		String thatAlg = ((SecretKey)obj).getAlgorithm();
		// Algorithm names are compared ignoring case before any bytes are read.
		if (!(thatAlg.equalsIgnoreCase(constantStrings[1]))) {
			return false;
		}
		
		byte[] thatKey = ((SecretKey)obj).getEncoded();

		boolean ret = MessageDigest.isEqual(this.key, thatKey);
		// The other key's returned array is wiped once the comparison result is held.
		Arrays.fill(thatKey, (byte)0x00);
		return ret;
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Cloning after defaultReadObject gives this object an array not shared with other
		// references read from the same stream.
		this.key = this.key.clone();
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Locks the same monitor as getEncoded so the array is not cleared mid-copy.
			synchronized (this) {
				if (this.key != null) {
					Arrays.fill(this.key, (byte)0x00);
					this.key = null;
				}
			}
		} 
		finally {
			super.finalize();
		}
	}
	
	
	static {
		String s[] = {"LFIO", "Lfio", "", "", ""};

		// each character is XORed with a mask that repeats every five positions
		for (int index = 0; index < s.length; index++) {
			char[] chars = s[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// Mask cycles by position: position 7 uses 7 % 5 = 2, so mask 59.
				switch (pos % 5) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 39;
					break;
				case 2:
					mask = 59;
					break;
				case 3:
					mask = 60;
					break;
				default:
					mask = 46;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interned so equal decoded strings share one instance.
			s[index] = new String(chars).intern();
		}
		
		constantStrings = s;
	}
	
}
