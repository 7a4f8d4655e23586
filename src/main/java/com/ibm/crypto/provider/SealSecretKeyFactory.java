/*
 * Converts between SealSecretKey and key specifications. engineGenerateSecret builds keys from a
 * SealKeySpec or a SecretKeySpec. engineGetKeySpec works the other way after matching the key's
 * algorithm and format names against decoded strings. engineTranslateKey passes a SealSecretKey
 * through and rebuilds other keys whose names match. Key-construction failures are rethrown as the
 * exception type each SPI method declares, and construction fails unless IBMJCE.check accepts the
 * class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class SealSecretKeyFactory extends SecretKeyFactorySpi {

  private static final String[] strings;

  // The strings are stored XOR-masked and decoded once when the class is loaded.
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 113;
            break;
          case 1:
            mask = 24;
            break;
          case 2:
            mask = 36;
            break;
          case 3:
            mask = 22;
            break;
          default:
            mask = 29;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  public SealSecretKeyFactory() {
    if (!IBMJCE.check(getClass()))
      throw new SecurityException(strings[14]);
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec == null) {
        throw new InvalidKeySpecException(strings[9]);
      }
      if (keySpec instanceof SealKeySpec) {
        SealKeySpec sealKeySpec = (SealKeySpec)keySpec;
        // getKey already returns a clone, so the new key gets its own 20-byte array even though
        // this constructor does not copy.
        return new SealSecretKey(sealKeySpec.getKey());
      }
      if (keySpec instanceof SecretKeySpec) {
        SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
        // The offset form copies the first 20 bytes, so a shorter encoding is rejected and a
        // longer one is truncated.
        return new SealSecretKey(secretKeySpec.getEncoded(), 0);
      }
      throw new InvalidKeySpecException(strings[9]);
    } catch (InvalidKeyException e) {
      // An InvalidKeyException from either constructor becomes an InvalidKeySpecException with the
      // same message, as this SPI method declares.
      throw new InvalidKeySpecException(e.getMessage());
    }
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
    try {
      // Both names are compared case-insensitively; a null key or any mismatch falls through to
      // the exception after this block.
      if (key != null &&
        key.getAlgorithm().equalsIgnoreCase(strings[8]) &&
        key.getFormat().equalsIgnoreCase(strings[6])) {

        Class<?> sealKeySpecClass = Class.forName(strings[0]);
        Class<?> secretKeySpecClass = Class.forName(strings[4]);
        // isAssignableFrom accepts the loaded class or any subclass of it as the requested type; a
        // null keySpec matches neither branch.
        if (keySpec != null && sealKeySpecClass.isAssignableFrom(keySpec)) {

          return new SealKeySpec(key.getEncoded());
        }
        if (keySpec != null && secretKeySpecClass.isAssignableFrom(keySpec)) {
          // SecretKeySpec copies the bytes it is given, so the returned spec does not share an
          // array with the key.
          return new SecretKeySpec(key.getEncoded(), strings[3]);
        }

        throw new InvalidKeySpecException(strings[2]);
      }

      throw new InvalidKeySpecException(strings[5]);
    } catch (InvalidKeyException ex) {

      throw new InvalidKeySpecException(strings[7]);
    }
    catch (ClassNotFoundException ex) {

      // A class that cannot be loaded is reported with its own message appended.
      throw new InvalidKeySpecException(strings[1] + ex.getMessage());
    }
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    try {
      if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[10]) || !key.getFormat().equalsIgnoreCase(strings[13]))
      {
        throw new InvalidKeyException(strings[12]);
      }
      // An existing SealSecretKey is returned unchanged; any other key with matching names is
      // rebuilt from its encoding.
      if (key instanceof SealSecretKey) {
        return key;
      }

      return new SealSecretKey(key.getEncoded());
    } catch (InvalidKeyException ex) {

      throw new InvalidKeyException(strings[11]);
    }
  }
}
