/*
 * Implements a password-based cipher that turns a key's encoded bytes into a password, derives a
 * 16-byte key from it with a salt and iteration count, and keys an RC4 engine with the result. The
 * salt and count are kept in fields so that engineGetParameters can report them after init. All
 * data processing, wrapping and unwrapping pass through the RC4 engine's update and doFinal. An
 * init call must come before any data call. Decryption and unwrapping need salt and count supplied
 * as parameters.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi
{
  /**
   * Created once per instance and re-keyed by every init call.
   */
  protected RC4 cipher;
  protected byte[] salt;
  /**
   * A parameterless init does not reset this field, so it keeps the value stored by any earlier
   * init with parameters.
   */
  protected int iterationCount = 10;
  
  public PBEWithSHAAnd128BitRC4()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction fails with an unchecked SecurityException unless the class passes the
    // provider's authorization check.
    if (!IBMJCE.isAuthorized(getClass())) {
      throw new SecurityException(strings[7]);
    }
    this.cipher = new RC4();
  }
  
  /**
   * Mode and padding are fixed, so every call to either setter throws, whatever value is passed.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    throw new NoSuchAlgorithmException(strings[0]);
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    throw new NoSuchPaddingException(strings[1]);
  }
  
  /**
   * Block size, output size and IV all come from the RC4 engine unchanged.
   */
  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    // Returns null until an init has stored a salt, so the parameters for a generated salt can be
    // read only after init.
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance(strings[10], IBMJCE.getInstance());
      parameters.init(pbeSpec);
      return parameters;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(strings[11]);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(pbeSpec.getClass() + strings[9]);
    }
  }
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // decryption and unwrapping need the salt and iteration count
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strings[8]);
    }
    try
    {
      // A null spec makes the spec overload generate a salt. That overload's parameter exception
      // is not declared here, so it is rethrown unchecked.
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(strings[4]);
    }
    try
    {
      // A null key, or a key whose upper-cased algorithm name lacks the required prefix, is
      // rejected before any state changes.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[3]))) {
        throw new InvalidKeyException(strings[5]);
      }
      if (params == null)
      {
        // Encryption without parameters gets a fresh 8-byte salt from the caller's random source
        // and keeps the current iteration count.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else
      {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(strings[6]);
        }
        this.salt = ((PBEParameterSpec)params).getSalt();
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      byte[] encodedKey = key.getEncoded();
      // Each key byte becomes a char holding its low seven bits. For example, byte -63 (0xC1) &
      // 0x7F gives 0x41.
      char[] password = new char[encodedKey.length];
      for (int i = 0; i < password.length; i++) {
        password[i] = ((char)(encodedKey[i] & 0x7F));
      }
      // The encoded key and the password are overwritten right after use, so only the derived key
      // survives the call.
      Arrays.fill(encodedKey, (byte)0);
      // Asks for 16 bytes, the 128-bit size that engineGetKeySize reports.
      byte[] derivedKey = PBEKeyDeriver.deriveKey((byte)1, strings[2], password, this.salt, this.iterationCount, 16);
      Arrays.fill(password, ' ');
      RC4SecretKey rc4Key = new RC4SecretKey(derivedKey);
      this.cipher.engineInit(opmode, rc4Key, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      // A derivation failure is reported as an invalid key.
      throw new InvalidKeyException(e.toString());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;
    if (parameters != null) {
      try
      {
        // A parameters object that cannot be converted to PBEParameterSpec is rejected. Null
        // parameters pass a null spec, which the spec overload refuses for decrypt and unwrap.
        pbeSpec = parameters.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new InvalidAlgorithmParameterException(strings[13]);
      }
    }
    engineInit(opmode, key, pbeSpec, random);
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    // Update and doFinal go straight to the RC4 engine, which holds the cipher state between
    // calls.
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Fixed for every key, because the derived key is always 16 bytes.
    return 128;
  }
  
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try
    {
      // The key's whole encoding is encrypted in a single doFinal call. A null or zero-length
      // encoding is rejected first.
      byte[] encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[12]);
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e) {}
    return wrapped;
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encoded;
    try
    {
      // The whole wrapped array is decrypted at once. Padding and block-size failures become an
      // InvalidKeyException with no message.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    // Rebuilds the key from the decrypted bytes according to its type. Any other type leaves the
    // key null, and null is returned.
    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY: 
      key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY: 
      key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY: 
      key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
    }
    return key;
  }
  
  private static final String[] strings;
  
  /**
   * Each table entry is run through decode once, when the class loads. The methods pick their
   * exception messages and lookup names from the table by index.
   */
  static
  {
    String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encodedStrings.length];
    for (int i = 0; i < encodedStrings.length; i++) {
      strings[i] = decode(encodedStrings[i]);
    }
  }
  
  // XORs each character with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask is chosen by position. For example, index 7 gives 7 % 5 = 2 and so mask 84.
      // Applying the same masks a second time restores the original characters.
      switch (i % 5)
      {
      case 0: 
        mask = 21;
        break;
      case 1: 
        mask = 98;
        break;
      case 2: 
        mask = 84;
        break;
      case 3: 
        mask = 42;
        break;
      default: 
        mask = 69;
      }
      chars[i] = ((char)(chars[i] ^ mask));
    }
    // The result is interned, so equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
