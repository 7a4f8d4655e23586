/*
 * Adds key wrapping and unwrapping to a CipherSpi by running the subclass's own engineDoFinal over
 * key encodings, so both operations depend on the cipher's current state. Wrapping encrypts a
 * key's encoded bytes in one complete operation. Unwrapping decrypts the wrapped bytes in one call
 * and rebuilds a key of the requested kind: X.509 for public keys, PKCS#8 for private keys and raw
 * bytes for secret keys. Public and private decoding first ask this provider's KeyFactory and fall
 * back to any installed provider when it lacks the algorithm.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base Class for Ciphers which support wrapping keys
 */
public abstract class CipherWithWrappingSpi extends CipherSpi  {

        protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

           // Keys with no encoding, or an empty one, cannot be wrapped and are rejected before any
           // cipher work.
           byte[] keyByteArray = key.getEncoded();
           if(keyByteArray == null || keyByteArray.length == 0) {
               throw new InvalidKeyException(strings[0]);
           }
           byte[] retval = null;
           try {
                // The whole encoding goes through one doFinal, so it must fit the cipher's block
                // and padding rules. A size problem reaches the caller as
                // IllegalBlockSizeException.
                retval = engineDoFinal(keyByteArray, 0, keyByteArray.length);
           }
           catch (BadPaddingException e) { /* ignored; null is returned */ }
       
           return retval;
       }

        protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException
        {
           byte[] keyByteArray = null;
           try {
                // Padding and block-size failures both become a bare InvalidKeyException with no
                // cause attached, so callers see a single failure type for a bad wrapped key.
                keyByteArray = engineDoFinal(wrappedKey, 0, wrappedKey.length);
           }
           catch (BadPaddingException e) {
                throw new InvalidKeyException();
           } catch (IllegalBlockSizeException e) {
        	   throw new InvalidKeyException();
           }

           Key retval = null;
           
           // A key type other than the three Cipher constants matches no case, and the method then
           // returns null.
           switch(wrappedKeyType) {
                case Cipher.PUBLIC_KEY: retval = decodePublicKey(keyByteArray, wrappedKeyAlgorithm);
                    break;
                case Cipher.PRIVATE_KEY: retval = decodePrivateKey(keyByteArray, wrappedKeyAlgorithm);
                    break;
                case Cipher.SECRET_KEY: retval = makeSecretKey(keyByteArray, wrappedKeyAlgorithm);
                    break;
           }
           return retval;
       }

    private final PublicKey decodePublicKey(byte[] keyByteArray, String wrappedKeyAlgorithm)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        PublicKey retval = null;

        try {
            // This provider's own KeyFactory is tried first. Only a NoSuchAlgorithmException from
            // it, not a parse failure, starts the search of all installed providers.
            retval = KeyFactory.getInstance(wrappedKeyAlgorithm, IBMJCE.getInstance()).generatePublic(
                    new X509EncodedKeySpec(keyByteArray));
        }
        catch (NoSuchAlgorithmException e) {
            // fall back to any installed provider
            try {
                retval = KeyFactory.getInstance(wrappedKeyAlgorithm).generatePublic(
                        new X509EncodedKeySpec(keyByteArray));
            } catch (NoSuchAlgorithmException nsae) {
                // NoSuchAlgorithmException is rethrown only when no installed provider has the
                // algorithm, with the algorithm name placed between two message parts.
                throw new NoSuchAlgorithmException(strings[4] + wrappedKeyAlgorithm + strings[3]);
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException(ikse);
            }
        }
        catch (InvalidKeySpecException e) {
            // A malformed X.509 encoding rejected by this provider's factory is wrapped as
            // InvalidKeyException with its cause kept, and it is not retried with other providers.
            throw new InvalidKeyException(e);
        }

        return retval;
   }

    private final PrivateKey decodePrivateKey(byte[] keyByteArray, String wrappedKeyAlgorithm)
            throws InvalidKeyException, NoSuchAlgorithmException
    {

        PrivateKey retval = null;
        try {
            // This uses the same two-stage provider lookup as for public keys, but the decrypted
            // bytes are parsed as a PKCS#8 encoding.
            retval = KeyFactory.getInstance(wrappedKeyAlgorithm, IBMJCE.getInstance()).generatePrivate(
                    new PKCS8EncodedKeySpec(keyByteArray));
            return retval;
        }
        catch (NoSuchAlgorithmException e) {
            // fall back to any installed provider
            try {
                retval = KeyFactory.getInstance(wrappedKeyAlgorithm).generatePrivate(
                        new PKCS8EncodedKeySpec(keyByteArray));
            } catch (NoSuchAlgorithmException nsae) {
                throw new NoSuchAlgorithmException(strings[1]+ wrappedKeyAlgorithm + strings[2]);
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException(ikse);
            }
        }
        catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }

        return retval;
    }

    private final SecretKey makeSecretKey(byte[] keyByteArray, String wrappedKeyAlgorithm) {
        // No parsing or length check is done: the decrypted bytes become the key material under
        // the caller's algorithm name.
        return new SecretKeySpec(keyByteArray, wrappedKeyAlgorithm);
    }
    
	private static final String strings[];
    
    static {
    	String[] temp_strings = new String[]{
				"",
				"",
				"",
				"",
				""
		};
    	char[] t;
    	char[] hashKey = new char[]{0x48, 0x34, 0x6A, 0x17, 0x74};
    	for(int i = 0; i < temp_strings.length; i++) {
    		t = temp_strings[i].toCharArray();
    		for(int j = 0, len = t.length; j<len; t[j] = (char) ((int)t[j]^(int)hashKey[j++%hashKey.length])) {/*empty*/}
    		temp_strings[i] = new String(t).intern();
    	}
    	strings = new String[temp_strings.length];
    	for(int i = 0; i < temp_strings.length; strings[i] = temp_strings[i++]) {/*empty*/}
    	temp_strings = null;
    }
}
