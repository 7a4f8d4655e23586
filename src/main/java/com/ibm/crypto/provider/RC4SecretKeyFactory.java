/*
 * Backs a SecretKeyFactory for RC4SecretKey. It builds keys from RC4KeySpec or SecretKeySpec,
 * turns keys whose algorithm and format match back into either spec, and converts foreign keys
 * with matching names. Construction throws SecurityException unless IBMJCE.isAuthorized approves
 * this class. Messages, accepted names and spec class names are all entries of a fifteen-entry
 * string table that the static initializer fills. Length errors from RC4SecretKey surface as
 * InvalidKeySpecException when generating and as InvalidKeyException when translating.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi
{
    public RC4SecretKeyFactory()
    {
        // Checked on every instantiation, so a factory object exists only when the authorization
        // check returns true for this class.
        if(!IBMJCE.isAuthorized(getClass()))
        {
            throw new SecurityException(decodedStrings[4]);
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try
        {
            // A null spec gets the same message as an unsupported spec type.
            if(keySpec == null)
            {
                throw new InvalidKeySpecException(decodedStrings[5]);
            }
            // RC4KeySpec is tested first, so an object matching both types is read through getKey.
            if(keySpec instanceof RC4KeySpec)
            {
                RC4KeySpec rc4KeySpec = (RC4KeySpec)keySpec;
                return new RC4SecretKey(rc4KeySpec.getKey());
            }
            if(keySpec instanceof SecretKeySpec)
            {
                SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
                // Only the encoded bytes are used; the algorithm name carried by the SecretKeySpec
                // is not checked here.
                return new RC4SecretKey(secretKeySpec.getEncoded());
            } else
            {
                throw new InvalidKeySpecException(decodedStrings[5]);
            }
        }
        catch(InvalidKeyException e)
        {
            // RC4SecretKey rejects lengths outside 1 to 256 with InvalidKeyException, and its
            // message is carried over into the spec exception this method may throw.
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClz)
        throws InvalidKeySpecException
    {
        try
        {
            // Only keys whose algorithm and format equal table entries 14 and 7, ignoring case,
            // can be turned into a spec.
            if(key == null || !key.getAlgorithm().equalsIgnoreCase(decodedStrings[14]) || !key.getFormat().equalsIgnoreCase(decodedStrings[7]))
                throw new InvalidKeySpecException(decodedStrings[13]);
            // Both spec classes are looked up by name from table entries. If either lookup fails,
            // the ClassNotFoundException branch builds its message from entry 10 plus the loader's
            // message.
            Class<?> rc4KeySpecClz = Class.forName(decodedStrings[12]);
            Class<?> secretKeySpecClz = Class.forName(decodedStrings[9]);
            // A requested class matches when it is the loaded class or one of its subclasses. The
            // entry 12 class is tried first, and a null request falls through to the entry 11
            // error.
            if(keySpecClz != null && rc4KeySpecClz.isAssignableFrom(keySpecClz))
                return new RC4KeySpec(key.getEncoded());
            if(keySpecClz != null && secretKeySpecClz.isAssignableFrom(keySpecClz))
                return new SecretKeySpec(key.getEncoded(), decodedStrings[6]);
            else
                throw new InvalidKeySpecException(decodedStrings[11]);
        }
        catch(InvalidKeyException ike)
        {
            // Nothing else in the try raises this checked exception, so this catch handles a
            // failure from the RC4KeySpec constructor, and its message is replaced by entry 8.
            throw new InvalidKeySpecException(decodedStrings[8]);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new InvalidKeySpecException(decodedStrings[10] + cnfe.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        try
        {
            // Same name checks as engineGetKeySpec, but against entries 2 and 3.
            if(key == null || !key.getAlgorithm().equalsIgnoreCase(decodedStrings[2]) || !key.getFormat().equalsIgnoreCase(decodedStrings[3]))
                throw new InvalidKeyException(decodedStrings[0]);
            if(key instanceof RC4SecretKey)
            {
                // An RC4SecretKey is returned as the same object, not rebuilt.
                return key;
            } else
            {
                // Foreign keys are rebuilt from their encoded bytes, which also applies the 1 to
                // 256 byte length check.
                return new RC4SecretKey(key.getEncoded());
            }
        }
        catch(InvalidKeyException ike)
        {
            // This catch also receives the exception thrown just above for a null or mismatched
            // key, so both the name failure and the length failure reach callers with entry 1's
            // message.
            throw new InvalidKeyException(decodedStrings[1]);
        }
    }

    private static final String decodedStrings[];

    static 
    {
        String encodedStrings[] = new String[15];
        String encoded = "";
        int si = 0;
        // Step runs -1, 0, 1 up to 13, and each pass stores one entry at si, so fifteen entries
        // are filled and the loop stops when step reaches 14.
        for(int step = -1; step != 14;)
        {
            char encodedArray[] = encoded.toCharArray();
            int encodedLen = encodedArray.length;
            int ki = 0;
            for(; ki < encodedLen; ki++)
            {
                char nextChar = encodedArray[ki];
                // Same position-modulo-5 XOR scheme as RC4SecretKey, but with different constants.
                switch(ki % 5)
                {
	            	  case 0:
                   nextChar ^= 78; break;
	            	  case 1:
                   nextChar ^= 24; break;
	            	  case 2:
                   nextChar ^= 4; break;
	            	  case 3:
                   nextChar ^= 14; break;
	            	  default:
                   nextChar ^= 42; break;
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

            case 4: // '\004'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 5;
                break;

            case 5: // '\005'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 6;
                break;

            case 6: // '\006'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 7;
                break;

            case 7: // '\007'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 8;
                break;

            case 8: // '\b'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 9;
                break;

            case 9: // '\t'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 10;
                break;

            case 10: // '\n'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 11;
                break;

            case 11: // '\013'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 12;
                break;

            case 12: // '\f'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 13;
                break;

            case 13: // '\r'
                encodedStrings[si++] = (new String(encodedArray)).intern();
                encoded = "";
                step = 14;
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
