/*
 * Holds an RSA private key as a modulus and private exponent inside a PKCS#8 PrivateKeyInfo
 * wrapper. The number-based constructor checks the modulus size, builds the inner DER SEQUENCE of
 * two INTEGERs into the inherited key field, and then calls the inherited encode(). The byte-based
 * constructor hands the encoding to the inherited decode(). parseKeyBits reads the two integers
 * back out of the inner key bytes, so the fields and the key bytes describe the same key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.security.auth.DestroyFailedException;

final class RSAPrivateKey
    extends PrivateKeyInfo
    implements java.security.interfaces.RSAPrivateKey, Serializable {

    static final long serialVersionUID = -5387735831354112582L;

    // Internal members.
    private BigInteger modulus;
    private BigInteger privateExponent;

    // Messages are stored XOR-masked and unmasked when the class is loaded
    private static final String[] MESSAGES;
    static {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int b = 0; b < encoded.length; b++) {
        char[] toCharArray = encoded[b].toCharArray();
        int length = toCharArray.length;
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses the case 2 key.
        for (int i = 0; length > i; i++) {
        switch (i % 5) {
            case 0:
            toCharArray[i] = (char) (toCharArray[i] ^ 'X');
            break;
            case 1:
            toCharArray[i] = (char) (toCharArray[i] ^ '<');
            break;
            case 2:
            toCharArray[i] = (char) (toCharArray[i] ^ 'Y');
            break;
            case 3:
            toCharArray[i] = (char) (toCharArray[i] ^ 32);
            break;
            default:
            toCharArray[i] = (char) (toCharArray[i] ^ '6');
            break;
        }
        }
        // Interning lets equal messages share one instance.
        decoded[b] = new String(toCharArray).intern();
    }
    MESSAGES = decoded;
    }

    // Constructors
    public RSAPrivateKey(BigInteger raw_modulus, BigInteger raw_private_exponent)
	throws InvalidKeyException {

	// Set the algorithm ID already
	algid = new AlgIdRSA();
	modulus = raw_modulus;
	privateExponent = raw_private_exponent;

	// The public exponent argument is null because this key holds none; a null modulus would throw
	// NullPointerException here before any encoding.
	RSAKeyFactory.checkKeySize(modulus.bitLength(), null);

	try {
	    // Create the inner DerEncoding
	    DerValue nn[] = new DerValue[2];
	    // toByteArray gives two's-complement bytes, so a modulus of 255 becomes 00 FF and the DER
	    // INTEGER stays positive.
	    nn[0] = new DerValue(DerValue.tag_Integer, raw_modulus.toByteArray());
	    nn[1] = new DerValue(DerValue.tag_Integer, raw_private_exponent.toByteArray());

	    DerOutputStream out = new DerOutputStream();
	    out.putSequence(nn);
	    // key must be set before the encode() call below, which serializes it into the privateKey
	    // field.
	    key = out.toByteArray();

	    // Now serialize it into the PrivateKeyInfo privateKey field
	    encode();
	} catch (IOException e) {
	    // Encoding I/O failures are reported as InvalidKeyException, the only checked exception
	    // the constructor declares.
	    throw new InvalidKeyException(MESSAGES[0] + e.getMessage());
	}
    }

    public RSAPrivateKey(byte[] encoded_key_info)
	throws InvalidKeyException {

	try {
	    // An IOException from decoding is rethrown as InvalidKeyException with only its message,
	    // so the cause is not chained.
	    decode(encoded_key_info);
	} catch (IOException e) {
          throw new InvalidKeyException(e.getMessage());
	}
    }

    // Access methods
    public BigInteger getModulus() {
	return modulus;
    }

    public BigInteger getPrivateExponent() {
	return privateExponent;
    }

    protected void parseKeyBits()
	throws IOException {

	    try
	    {
		DerValue derkey = new DerValue(key);

		// Both integers come from the contents of the one outer value and are read in order:
		// modulus first, then private exponent.
		modulus = derkey.getData().getInteger();
		privateExponent = derkey.getData().getInteger();

		// Any bytes left after the two integers make the encoding invalid.
		if (derkey.getData().available() != 0) {
		    throw new IOException(MESSAGES[1]);
		}
            }
            catch (Exception e)
            {
                // Every failure, including the trailing-bytes check, is rethrown as a plain
                // IOException carrying just the message.
                throw (new IOException(e.getMessage()));
            }
	}

  public void destroy()
      throws DestroyFailedException {
  }

  public boolean isDestroyed() {
    return false;
  }

}
