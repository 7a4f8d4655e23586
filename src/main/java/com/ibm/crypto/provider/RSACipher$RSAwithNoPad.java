/*
 * Subclass of RSACipher whose no-argument constructor hands the superclass one fixed
 * transformation string.
 */
package com.ibm.crypto.provider;

public final class RSACipher$RSAwithNoPad extends RSACipher
{

    public RSACipher$RSAwithNoPad()
    {
        super(transformation);
    }

    private static final String transformation;

    /**
     * Runs once when the class loads. Each character of the stored text is XORed with a constant
     * chosen by its position modulo 5, and the interned result becomes the transformation that
     * every instance passes to RSACipher.
     */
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
                   nextChar ^= 24; break;
	            	  case 1:
                   nextChar ^= 1; break;
	            	  case 2:
                   nextChar ^= 127; break;
	            	  case 3:
                   nextChar ^= 19; break;
	            	  default:
                   nextChar ^= 42; break;
	            }
            encodedArray[ki] = nextChar;
        }

        transformation = (new String(encodedArray)).intern();
    }
}
