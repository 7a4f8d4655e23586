/*
 * A JCE key generator that delegates all work to a core object built with an entry from the string
 * table. The constructor throws a SecurityException unless IBMJCE.isClassVerified accepts this
 * class. Random-only and key-size initialisation are forwarded to the core. Initialisation with a
 * parameter spec is always refused, and generated keys come straight from the core.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator extends KeyGeneratorSpi
{

   private RC4KeyGenCore generator;

   public RC4KeyGenerator()
   {
     if (IBMJCE.isClassVerified(getClass()) == false) {
        throw new SecurityException(strings[1]);
     }

     generator = new RC4KeyGenCore(strings[2]);
   }

   protected void engineInit(SecureRandom random)
   {
     generator.init(random);
   }

   protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
             throws InvalidAlgorithmParameterException
   {
     // Thrown for every spec, including null, so only the other two init forms configure the
     // generator.
     throw new InvalidAlgorithmParameterException(strings[0]);
   }

   protected void engineInit(int keysize, SecureRandom random)
   {
     generator.init(keysize, random);
   }
 
   protected SecretKey engineGenerateKey()
   {
     return generator.generateKey();
   }

  /* Obfuscated strings */
  private final static String[] strings;
  static {
    String encoded[] = { "", "", "" };
    // Runs once at class load, before any constructor can read the table.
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
        case 0: mask = 100; break;
        case 1: mask = 122; break;
        case 2: mask = 5; break;
        case 3: mask = 123; break;
        default: mask = 1; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

}
