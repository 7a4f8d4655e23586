/*
 * Gives HmacCore a fixed algorithm name; the static block decodes it at class load, before any
 * instance exists, and the no-argument constructor forwards it to the superclass.
 */
package com.ibm.crypto.provider;

public final class PBKDF2Core$HmacSHA384 extends HmacCore {

   private static final String algorithmName;

   // Decode the XOR-masked string.
   static {
      char[] tmp = "".toCharArray();
      char[] chars = tmp;
      int len = chars.length;

      int i;
      for(i = 0; i < len; ++i) {
         char ch = chars[i];
         byte mask;
         // Position modulo 5 picks the mask, e.g. character 7 gives 7 % 5 = 2 and is XORed with
         // 23.
         switch(i % 5) {
         case 0:
            mask = 85;
            break;
         case 1:
            mask = 1;
            break;
         case 2:
            mask = 23;
            break;
         case 3:
            mask = 16;
            break;
         default:
            mask = 35;
         }

         chars[i] = (char)(ch ^ mask);
      }

      i = len;
      algorithmName = (new String(chars)).intern();
   }

   public PBKDF2Core$HmacSHA384() {
      super(algorithmName);
   }
}
