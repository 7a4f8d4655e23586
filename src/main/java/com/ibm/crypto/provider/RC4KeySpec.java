package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
* this class specifies an RC4 key
*
*/

public class RC4KeySpec implements KeySpec
{

   /**
    * The RC4 key
    */
   private byte key[];

   /**
    * Create a RC4KeySpec using some key material
    *
    * @param key the buffer with the raw RC4 key material
    *
    * @exception InvalidKeyException if the given key is invalid
    */

   public RC4KeySpec(byte[] key) throws InvalidKeyException
   {
     this(key, 0);
   }

   public RC4KeySpec(byte[] key, int offset) throws InvalidKeyException
   {
     // check for null key
      if (key == null) {
        throw new InvalidKeyException(strings[1]);
      }

     // check for zero length array
      if (key.length==0) {
        throw new InvalidKeyException(strings[2]);
      }

     // check for invalid offset
      if ((key.length-offset) < 1) {
        throw new InvalidKeyException(strings[0]);
      }

     // check for maximum allowable number of key bytes
      if ((key.length-offset) > 256) {
        throw new InvalidKeyException(strings[3]);
      }

     this.key= new byte[key.length-offset];
     System.arraycopy(key, offset, this.key, 0, key.length-offset);
   }

   public byte[] getKey()
   {
     return this.key.clone();
   }
 
  /* Obfuscated strings */
  private final static String[] strings;
  static {
    String encoded[] = { "", "", "", "" };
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
        case 0: mask = 40; break;
        case 1: mask = 82; break;
        case 2: mask = 43; break;
        case 3: mask = 92; break;
        default: mask = 28; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
     
  /**
   * This is a cleanup method to make sure that all
   * consituent elements of the key material are zeroized
   */

  protected void finalize()
  {
    if ( this.key!= null)
    {
      Arrays.fill( this.key, (byte)0);
      this.key = null;
    }
  }
}
