/*
 * SecretKey that holds raw key bytes and reports fixed algorithm and format names from the decoded
 * strings. The two constructors differ in ownership: the offset form copies exactly 20 bytes,
 * while the single-array form keeps the caller's array itself with no length check. getEncoded and
 * finalize synchronize on the key, so a clone never overlaps the zeroing.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class SealSecretKey implements SecretKey {
  static final long serialVersionUID = -3499551767078177917L;
  private byte[] key;

  private static final String[] strings;

  // The strings are stored XOR-masked and decoded once when the class is loaded.
  static {
    String[] encoded = { "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 40;
            break;
          case 1:
            mask = 56;
            break;
          case 2:
            mask = 22;
            break;
          case 3:
            mask = 67;
            break;
          default:
            mask = 43;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
  /**
   * A 32-byte array with offset 12 leaves 20 bytes and is accepted; offset 13 leaves 19 bytes and
   * fails with the length message.
   */
  public SealSecretKey(byte[] key, int offset) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException(strings[2]);
    if (key.length - offset < 1)
      throw new InvalidKeyException(strings[2]);
    if (key.length - offset < 20)
      throw new InvalidKeyException(strings[3]);
    this.key = new byte[20];
    System.arraycopy(key, offset, this.key, 0, 20);
  }
  public SealSecretKey(byte[] key) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException(strings[4]);
    // No copy is made, so later changes to the caller's array show up in this key, and finalize
    // zeroes that same array.
    this.key = key;
  }
  @Override
  public String getAlgorithm() {
    return strings[0];
  }
  @Override
  public String getFormat() {
    return strings[1];
  }
  @Override
  public synchronized byte[] getEncoded() {
    // Returns a clone so callers cannot modify the held bytes.
    return this.key.clone();
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      synchronized (this) {
        if (this.key != null) {
          Arrays.fill(this.key, (byte)0);
          this.key = null;
        }
      }
    } finally {
      // The superclass finalizer runs even if zeroing throws.
      super.finalize();
    }
  }
}
