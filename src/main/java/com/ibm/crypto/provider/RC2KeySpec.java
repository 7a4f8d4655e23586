package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * <p> This class specifies an RC2 key. </p>
 */
public class RC2KeySpec implements KeySpec
{
  /**
   * <p> The RC2 key. </p>
   */
  private byte key[];

  /**
   * <p> Creates an RC2KeySpec object using the bytes of
   * <strong>key</strong> as the key material for the RC2 key. </p>
   *
   * @param  key
   *         The buffer with the RC2 key data.
   *
   * @exception  InvalidKeyException
   *             If the arguments do not correspond to a valid RC2 key.
   */
  public RC2KeySpec(byte[] key) throws InvalidKeyException
  {
    this(key, 0);
  }

  /**
   * <p> Creates an RC2KeySpec object using the bytes of
   * <strong>key</strong> starting at <strong>offset</strong> as the key
   * material for the RC2 key. </p>
   *
   * @param  key
   *         The buffer with the RC2 key data.
   * @param  offset
   *         The offset in the input data where the key material starts.
   *
   * @exception  InvalidKeyException
   *             If the arguments do not correspond to a valid RC2 key.
   */
  public RC2KeySpec(byte[] key, int offset) throws InvalidKeyException
  {
    // check for null key
    if (key == null) {
      throw new InvalidKeyException(strings[2]);
    }

    // check for zero length array
    if (key.length==0) {
      throw new InvalidKeyException(strings[0]);
    }

    // check for invalid offset
    if ((key.length-offset) < 1) {
      throw new InvalidKeyException(strings[1]);
    }

    this.key = new byte[key.length-offset];
    System.arraycopy(key, offset, this.key, 0, key.length-offset);
  }

  /**
   * <p> Returns the RC2 key.
   *
   * @return  the RC2 key.
   */
  public byte[] getKey()
  {
    return this.key.clone();
  }

  /* Obfuscated strings */
  private final static String[] strings;
  static {
    String encoded[] = { "", "", "" };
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
      switch (i % 5) {
        case 0: mask = 29; break;
        case 1: mask = 127; break;
        case 2: mask = 120; break;
        case 3: mask = 39; break;
        default: mask = 19; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * <p> Clean the RC2 key material. </p>
   */
  protected void finalize()
  {
    if (this.key != null) {
      Arrays.fill(this.key, (byte) 0);
      this.key = null;
    }
  }
}
