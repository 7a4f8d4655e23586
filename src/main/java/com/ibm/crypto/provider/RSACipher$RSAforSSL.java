/*
 * Fixes the transformation string that the no-argument constructor passes to RSACipher. The string
 * is computed once in the static initializer: each character of the stored text is XORed with one
 * of five constants chosen by its position modulo 5, and the result is interned.
 */
package com.ibm.crypto.provider;

public final class RSACipher$RSAforSSL extends RSACipher
{

  public RSACipher$RSAforSSL()
  {
    super(transformation);
  }

  private static final String transformation;

  static 
  {
    String encoded = "";
    char encodedArray[] = encoded.toCharArray();
    int encodedLen = encodedArray.length;
    int ki = 0;
    for(; ki < encodedLen; ki++)
    {
      char nextChar = encodedArray[ki];
      switch(ki % 5)
      {
      case 0:
          nextChar ^= 34; break;
      case 1:
          nextChar ^= 111; break;
      case 2:
          nextChar ^= 1; break;
      case 3:
          nextChar ^= 4; break;
      default:
          nextChar ^= 68; break;
      }
      encodedArray[ki] = nextChar;
    }

    transformation = (new String(encodedArray)).intern();
  }
}
