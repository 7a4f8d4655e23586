/*
 * Wraps raw key bytes as a SecretKey, copying at most 128 bytes taken from a given offset.
 * getEncoded hands out clones of the private array, and finalize zeroes and drops that array under
 * the same lock, so the two never overlap. The algorithm and format names are read from a string
 * table that is decoded once at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey
{
  /**
   * Fixed serialization version, because the key array is the serialized state of this key.
   */
  static final long serialVersionUID = 6747031219036560126L;

  /** The key material
   * @serial
   */
  private byte[] key;

  public RC2SecretKey(byte[] key) throws InvalidKeyException
  {
    this(key, 0);
  }

  public RC2SecretKey(byte[] key, int offset) throws InvalidKeyException
  {
    if ((key == null) || ((key.length-offset) < 1)) {
      // A null array, or an offset that leaves no bytes, is rejected before anything is copied.
      throw new InvalidKeyException(strings[1]);
    }

    // use at most 128 key bytes
    int length = ((key.length-offset) > 128) ? 128 : (key.length-offset);
    this.key = new byte[length];
    System.arraycopy(key, offset, this.key, 0, length);
  }


  /* Obfuscated strings */
  private final static String[] strings;
  static {
    String encoded[] = { "", "", "" };
    // Each entry passes through decode before the table is published to the static field.
    for (int n = 0; n < encoded.length; n++) {
      encoded[n] = decode(encoded[n]);
    }
    strings = encoded;
  }

  // Returns the decoded string
  private static String decode(String encoded)
  {
    char chars[] = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The XOR mask cycles through five values by character position, so applying decode twice
      // gives back the input.
      switch (i % 5) {
        case 0: mask = 97; break;
        case 1: mask = 8; break;
        case 2: mask = 5; break;
        case 3: mask = 83; break;
        default: mask = 97; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }


  /*
   * Returns a copy of the key bytes.
   */
  public synchronized byte[] getEncoded()
  {
    return this.key.clone();
  }

  /*
   * Returns the key algorithm.
   */
  public String getAlgorithm()
  {
    return strings[2];
  }

  /*
   * Returns the external encoding format.
   */
  public String getFormat()
  {
    return strings[0];
  }

  /**
   * <p> Clean the RC2 key material. </p>
   */
  protected void finalize() throws Throwable
  {
    try {
      synchronized(this) {
        if (this.key != null) {
          Arrays.fill(this.key, (byte) 0);
          this.key = null;
        }
      }
    } finally {
       // Runs even if the zeroing step throws.
       super.finalize();
    }
  }
}
