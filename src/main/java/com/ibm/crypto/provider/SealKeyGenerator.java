/*
 * Generates random secret keys of a fixed 160-bit size and wraps them in SealSecretKey. A caller
 * may supply a SecureRandom through either engineInit form. Otherwise engineGenerateKey creates
 * one on first use and keeps it for later calls. Initialization with a parameter spec is always
 * refused, and construction itself fails unless IBMJCE.check accepts the class.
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

final public class SealKeyGenerator extends KeyGeneratorSpi {
  /**
   * Key length in bits; 160 is the only value engineInit accepts, so every generated key is 160 /
   * 8 = 20 bytes.
   */
  private int keySize = 160;

  private SecureRandom random = null;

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
            mask = 74;
            break;
          case 1:
            mask = 111;
            break;
          case 2:
            mask = 94;
            break;
          case 3:
            mask = 55;
            break;
          default:
            mask = 23;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  public SealKeyGenerator() {
    if (!IBMJCE.check(getClass()))
    {
      throw new SecurityException(strings[3]);
    }
  }

  @Override
  protected void engineInit(SecureRandom random) {
    // A null random is stored as is, which makes engineGenerateKey choose its own source on its
    // next call.
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(strings[2]);
  }

  @Override
  protected void engineInit(int keySize, SecureRandom random) {
    // Any other size, such as 128 or 256, is rejected before any field changes, so a failed call
    // leaves an earlier random in place.
    if (keySize != 160)
      throw new InvalidParameterException(strings[0]);

    this.keySize = keySize;

    engineInit(random);
  }

  @Override
  protected SecretKey engineGenerateKey() {
    // Lazy fallback: try the named algorithm first, else use the default SecureRandom; the chosen
    // instance is kept for later keys.
    if (this.random == null) {
      try {
        this.random = SecureRandom.getInstance(strings[1]);
      } catch (NoSuchAlgorithmException ex) {
        this.random = new SecureRandom();
      }
    }
    byte[] key = new byte[this.keySize / 8];
    this.random.nextBytes(key);
    SealSecretKey secretKey = null;
    try {
      // The one-argument constructor throws only on a null array, and key is never null here, so
      // the empty catch is not reached and a key is always returned.
      secretKey = new SealSecretKey(key);
    } catch (InvalidKeyException ex) {}

    return secretKey;
  }
}
