/*
 * Fixes the algorithm name an HmacCore is built with: the static block decodes one string at class
 * load, and the no-argument constructor passes it to the superclass.
 */
package com.ibm.crypto.provider;

public final class PBKDF2Core$HmacSHA1 extends HmacCore {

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
         // Mask cycles through five values by position, so characters 0 and 5 share mask 65 and
         // characters 1 and 6 share 98.
         switch(i % 5) {
         case 0:
            mask = 65;
            break;
         case 1:
            mask = 98;
            break;
         case 2:
            mask = 99;
            break;
         case 3:
            mask = 86;
            break;
         default:
            mask = 125;
         }

         chars[i] = (char)(ch ^ mask);
      }

      i = len;
      algorithmName = (new String(chars)).intern();
   }

   public PBKDF2Core$HmacSHA1() {
      super(algorithmName);
   }
}
