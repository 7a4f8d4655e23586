/*
 * Holds an RSA public key as a modulus and public exponent inside an X.509 key structure. The
 * number-based constructor checks the key size and encodes a DER SEQUENCE of two INTEGERs. It
 * wraps that sequence as a BitArray for the inherited key, then calls the inherited encode(). The
 * byte-based constructor runs the inherited decode() and then checks the modulus and exponent
 * fields. parseKeyBits sets those fields from the key bits and rejects a non-sequence or trailing
 * data with InvalidKeyException.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPublicKey
    extends X509Key
    implements java.security.interfaces.RSAPublicKey, Serializable {

    static final long serialVersionUID = -6195576206650062694L;

    // Internal members
    private BigInteger modulus;
    private BigInteger publicExponent;

    // Messages are stored XOR-masked and unmasked when the class is loaded
    private static final String[] MESSAGES;
    static {
    String[] encoded = { "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int b = 0; b < encoded.length; b++) {
        char[] toCharArray = encoded[b].toCharArray();
        int length = toCharArray.length;
        for (int i = 0; length > i; i++) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses the case 2 key.
        switch (i % 5) {
            case 0:
            toCharArray[i] = (char) (toCharArray[i] ^ 'p');
            break;
            case 1:
            toCharArray[i] = (char) (toCharArray[i] ^ 5);
            break;
            case 2:
            toCharArray[i] = (char) (toCharArray[i] ^ '^');
            break;
            case 3:
            toCharArray[i] = (char) (toCharArray[i] ^ '8');
            break;
            default:
            toCharArray[i] = (char) (toCharArray[i] ^ 'p');
            break;
        }
        }
        decoded[b] = new String(toCharArray).intern();
    }
    MESSAGES = decoded;
    }

    // Constructors
    public RSAPublicKey(BigInteger raw_modulus, BigInteger raw_public_exponent)
	throws InvalidKeyException {

	// Set the algorithm ID already
	algid = new AlgIdRSA();
	modulus = raw_modulus;
	publicExponent = raw_public_exponent;

	// Unlike the private key, this check is given the public exponent along with the modulus bit
	// length.
	RSAKeyFactory.checkKeySize(modulus.bitLength(), publicExponent);

	try {
	    // Create the inner DerEncoding
	    DerValue nn[] = new DerValue[2];
	    // toByteArray gives two's-complement bytes, so a value of 255 becomes 00 FF and the DER
	    // INTEGER stays positive.
	    nn[0] = new DerValue(DerValue.tag_Integer, raw_modulus.toByteArray());
	    nn[1] = new DerValue(DerValue.tag_Integer, raw_public_exponent.toByteArray());

	    DerOutputStream out = new DerOutputStream();
	    out.putSequence(nn);
	    byte[] keyBytes = out.toByteArray();
	    // BitArray takes a bit count, so a 270-byte encoding gives 2160 bits and the whole array
	    // is used.
	    BitArray key = new BitArray(keyBytes.length * 8, keyBytes);
	    // The key bits must be set before the encode() call below serializes the structure.
	    setKey(key);

	    // Now serialize it
	    encode();
	} catch (IOException e) {
	    throw new InvalidKeyException(MESSAGES[0] + e.getMessage());
	}
    }

    public RSAPublicKey(byte[] encoded_key_info)
	throws InvalidKeyException {

	// No try block is needed because any checked exception from decode is an InvalidKeyException;
	// the size check follows, once the fields hold decoded values.
	decode(encoded_key_info);

	RSAKeyFactory.checkKeySize(modulus.bitLength(), publicExponent);
    }

    // Access methods
    public BigInteger getModulus() {
	return modulus;
    }

    public BigInteger getPublicExponent() {
	return publicExponent;
    }

    public String toString() {

        // The output is MESSAGES[1], the modulus in decimal, MESSAGES[2], the exponent in decimal,
        // and then a newline; a null field would throw NullPointerException.
        return MESSAGES[1] + modulus.toString() + MESSAGES[2] +
	    publicExponent.toString() + "\n";
    }

    protected void parseKeyBits()
	throws InvalidKeyException {

	try
	{
	    // The key bits are turned back into bytes, and the first DER value must be a SEQUENCE or
	    // it is rejected.
	    DerInputStream derkey = new DerInputStream(this.getKey().toByteArray());
	    DerValue seq = derkey.getDerValue();

	    if (seq.getTag() != DerValue.tag_Sequence)
	    {
		throw new IOException(MESSAGES[4]);
	    }
	    DerInputStream in = seq.getData();

	    // The modulus and then the exponent are read in order from the sequence contents.
	    modulus = in.getPositiveBigInteger();
	    publicExponent = in.getPositiveBigInteger();

	    // Any bytes after the exponent make the encoding invalid.
	    if (seq.getData().available() != 0) {
		throw new IOException(MESSAGES[3]);
	    }
        }
	catch (Exception e)
	{
	    // Every failure, including the tag and trailing-bytes checks, becomes an
	    // InvalidKeyException prefixed with MESSAGES[5].
	    throw (new InvalidKeyException(MESSAGES[5] + e.getMessage()));
	}
    }
}
