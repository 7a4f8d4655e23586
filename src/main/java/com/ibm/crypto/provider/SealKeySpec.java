/*
 * Holds a private 20-byte copy of key material taken from a caller's array at an offset, after
 * checking that enough bytes remain. getKey hands out clones, so callers never touch the stored
 * array. finalize zeroes the array when the object is collected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class SealKeySpec implements KeySpec {
  private byte[] key;

  private static final String[] strings;

  // The strings are stored XOR-masked and decoded once when the class is loaded.
  static {
    String[] encoded = { "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 84;
            break;
          case 1:
            mask = 20;
            break;
          case 2:
            mask = 63;
            break;
          case 3:
            mask = 100;
            break;
          default:
            mask = 88;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  public SealKeySpec(byte[] key) throws InvalidKeyException {
    this(key, 0);
  }
  public SealKeySpec(byte[] key, int offset) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException(strings[0]);
    if (key.length == 0) {
      throw new InvalidKeyException(strings[2]);
    }

    // Checks run from least to most specific, each with its own message. A 24-byte array at offset
    // 4 leaves 20 bytes and passes, copying bytes 4 to 23, while offset 10 leaves 14 and fails;
    // bytes after the first 20 are ignored.
    if (key.length - offset < 1)
      throw new InvalidKeyException(strings[3]);

    if (key.length - offset < 20)
      throw new InvalidKeyException(strings[1]);
    this.key = new byte[20];
    System.arraycopy(key, offset, this.key, 0, 20);
  }
  public byte[] getKey() {
    return this.key.clone();
  }
  @Override
  protected void finalize() {
    if (this.key != null) {
      // Overwrite before dropping the reference so the material does not linger in the discarded
      // array.
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
  }
}
