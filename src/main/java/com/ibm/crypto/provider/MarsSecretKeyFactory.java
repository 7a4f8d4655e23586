/*
 * Secret key factory back end that converts between key specs and MarsSecretKey objects.
 * engineGenerateSecret takes bytes from a MarsKeySpec or a SecretKeySpec and leaves the length
 * check to the MarsSecretKey constructor, rewrapping its InvalidKeyException as
 * InvalidKeySpecException. engineGetKeySpec and engineTranslateKey first check the given key's
 * algorithm and format against entries of a string table, then build the requested spec from the
 * encoded bytes or return or rebuild a MarsSecretKey. The table is filled once by a static
 * initializer that XORs each character with a position-dependent mask.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class MarsSecretKeyFactory extends SecretKeyFactorySpi {
	
	 /**
	  * Shared table of messages and names, read by index in every method.
	  */
	 private static final String[] constantStrings;

	    public MarsSecretKeyFactory() {
	        // Construction fails with SecurityException whenever IBMJCE.isTrusted returns false
	        // for this class.
	        if (!IBMJCE.isTrusted(getClass())) {
	            throw new SecurityException(constantStrings[5]);
	        }
	    }

	    static {
	        String[] s = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

	        // each character is XORed with a mask that repeats every five positions
	        for (int index = 0; index < s.length; index++) {
	            char[] chars = s[index].toCharArray();
	            for (int pos = 0; pos < chars.length; pos++) {
	                int mask;
	                // Same five-step cycle as the key class but other masks: position 7 uses 7 % 5
	                // = 2, so mask 38.
	                switch (pos % 5) {
	                    case 0:
	                        mask = 122;
	                        break;
	                    case 1:
	                        mask = 58;
	                        break;
	                    case 2:
	                        mask = 38;
	                        break;
	                    case 3:
	                        mask = 95;
	                        break;
	                    default:
	                        mask = 74;
	                        break;
	                }
	                chars[pos] = (char) (chars[pos] ^ mask);
	            }
	            s[index] = new String(chars).intern();
	        }

	        constantStrings = s;
	    }

	

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec)
			throws InvalidKeySpecException {
		// A null spec is rejected before the instanceof checks.
		if (keySpec == null) {
			throw new InvalidKeySpecException(constantStrings[4]);
		}
		
		byte[] key;
		try {
			// MarsKeySpec is tested first, so a type that matches both checks takes this branch.
			if (keySpec instanceof MarsKeySpec) {
				MarsKeySpec spec = (MarsKeySpec)keySpec;
				key = spec.getKey();
			}
			else if (keySpec instanceof SecretKeySpec) {
				SecretKeySpec spec = (SecretKeySpec)keySpec;
				key = spec.getEncoded();
			}
			else {
				throw new InvalidKeySpecException(constantStrings[4]);
			}
			
			// Length rules (16, 24 or 32 bytes) are enforced only inside this constructor.
			return new MarsSecretKey(key);
		}
		catch (InvalidKeyException e) {
			// Callers see only InvalidKeySpecException, with the constructor's message kept.
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
			throws InvalidKeySpecException {
		
		try {
			if (key == null)
				throw new InvalidKeySpecException(constantStrings[9]);
			if (!key.getAlgorithm().equalsIgnoreCase(constantStrings[11]))
				throw new InvalidKeySpecException(constantStrings[9]);
			if (!key.getFormat().equalsIgnoreCase(constantStrings[12]))
				throw new InvalidKeySpecException(constantStrings[9]);
			// Both spec classes are looked up by name from the table; a failed lookup surfaces as
			// the ClassNotFoundException branch below.
			Class<?> marsKeySpecClass = Class.forName(constantStrings[13]);
			Class<?> secretKeySpecClass = Class.forName(constantStrings[14]);

			// isAssignableFrom is true when the requested class is the spec class or a subclass of
			// it; a null request falls through to the error.
			if(keySpec != null && marsKeySpecClass.isAssignableFrom(keySpec))
				return new MarsKeySpec(key.getEncoded());
			else if(keySpec != null && secretKeySpecClass.isAssignableFrom(keySpec))
				return new SecretKeySpec(key.getEncoded(), constantStrings[8]);
			else 
				throw new InvalidKeySpecException(constantStrings[7]);
		}
		catch(InvalidKeyException e) {
			// An InvalidKeyException from building the spec is reported with a fixed message in
			// place of its own.
			throw new InvalidKeySpecException(constantStrings[10]);
		}
		catch(ClassNotFoundException cnfe) {
			throw new InvalidKeySpecException(constantStrings[6] + cnfe.getMessage());
		}
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key)
			throws InvalidKeyException {
		
		try {
			// The null test short-circuits before getAlgorithm is called.
			if (key == null || !key.getAlgorithm().equalsIgnoreCase(constantStrings[3])) 
				throw new InvalidKeyException(constantStrings[2]);
			if (!key.getFormat().equalsIgnoreCase(constantStrings[1]))
				throw new InvalidKeyException(constantStrings[2]);
			// A key already of this type is returned as is; others are rebuilt from their encoded
			// bytes, which re-runs the length check.
			if (key instanceof MarsSecretKey)
				return key;
			else 
				return new MarsSecretKey(key.getEncoded());
		}
		catch(InvalidKeyException e) {
			// Every InvalidKeyException in this block, including those thrown just above, leaves
			// with the same fixed message.
			throw new InvalidKeyException(constantStrings[0]);
		}
	}
}
