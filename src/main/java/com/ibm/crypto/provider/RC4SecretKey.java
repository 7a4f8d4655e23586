/*
 * Holds the raw bytes of a secret key that must be 1 to 256 bytes long, checked on construction,
 * and hands out copies through getEncoded. The algorithm name, the format name and the constructor
 * error messages come from a five-entry string table that the static initializer fills once.
 * finalize zeroes and drops the key array under the same lock that getEncoded takes, so a copy is
 * never taken from a half-cleared array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC4SecretKey implements SecretKey
{
    static final long serialVersionUID = -5823718662294584643L;
    /**
     * Set by the constructors and cleared to null only in finalize.
     */
    private byte[] key;

    public RC4SecretKey(byte inKey[], int inKeyOffset)
        throws InvalidKeyException
    {
        // The usable length is the array length minus the offset. For a 20-byte array at offset 4
        // that is 16 bytes, which passes both bounds, so all 16 bytes are copied.
        if(inKey == null || inKey.length - inKeyOffset < 1)
            throw new InvalidKeyException(decodedStrings[1]);
        if(inKey.length - inKeyOffset > 256)
            throw new InvalidKeyException(decodedStrings[0]);
        int len = inKey.length - inKeyOffset;
        key = new byte[len];
        System.arraycopy(inKey, inKeyOffset, key, 0, len);
    }

    public RC4SecretKey(byte inKey[])
        throws InvalidKeyException
    {
        if(inKey == null)
            throw new InvalidKeyException(decodedStrings[2]);
        if(inKey.length < 1)
            throw new InvalidKeyException(decodedStrings[1]);
        if(inKey.length > 256)
            throw new InvalidKeyException(decodedStrings[0]);
        // Stores the caller's array reference rather than a copy.
        key = inKey;
    }

    public String getAlgorithm()
    {
        return decodedStrings[3];
    }

    public String getFormat()
    {
        return decodedStrings[4];
    }

    public synchronized byte[] getEncoded()
    {
        // Returns a fresh copy so callers cannot change the stored bytes. It is synchronized to
        // match the lock held while finalize clears the array.
        return key.clone();
    }

    protected void finalize()
        throws Throwable
    {
        try
        {
            synchronized(this)
            {
                if(key != null)
                {
                    // The bytes are overwritten before the reference is dropped, so the key value
                    // does not linger in the discarded array.
                    Arrays.fill(key, (byte)0);
                    key = null;
                }
            }
        }
        finally
        {
            // Sits in finally so the superclass finalizer is reached even if clearing throws.
            super.finalize();
        }
    }

    private static final String decodedStrings[];

    static 
    {
        String encodedStrings[] = new String[5];
        String encoded = "";
        int si = 0;
        // Step runs -1, 0, 1, 2, 3. The first pass takes the default branch, and each pass stores
        // one entry at si, so exactly five entries are filled and the loop stops once step becomes
        // 4.
        for(int step = -1; step != 4;)
        {
            char encodedArray[] = encoded.toCharArray();
            int encodedLen = encodedArray.length;
            int ki = 0;
            for(; ki < encodedLen; ki++)
            {
                char nextChar = encodedArray[ki];
                // Each character is XORed with one of five constants picked by its position modulo
                // 5; for example, position 7 uses the case 2 constant.
                switch(ki % 5)
                {
	            	  case 0:
                   nextChar ^= 50; break;
	            	  case 1:
                   nextChar ^= 54; break;
	            	  case 2:
                   nextChar ^= 36; break;
	            	  case 3:
                   nextChar ^= 96; break;
	            	  default:
                   nextChar ^= 95; break;
	            }
                encodedArray[ki] = nextChar;
            }

            switch(step)
            {
            case 0: // '\0'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 1;
                break;

            case 1: // '\001'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 2;
                break;

            case 2: // '\002'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 3;
                break;

            case 3: // '\003'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 4;
                break;

            default:
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 0;
                break;
            }
        }

        decodedStrings = encodedStrings;
    }
}
