/*
 * Holds an RSA private key in Chinese Remainder Theorem form together with its PKCS#8 private key
 * bytes. The component constructor turns each value into bytes, lets completeKeyParts derive every
 * zero-valued part and put the larger prime first, rebuilds the fields from the result, checks
 * lengths, then stores the DER sequence of version 0, n, e, d, p, q, dP, dQ and qInv in key and
 * calls the inherited encode. The byte-array constructor hands its input to the inherited decode
 * and then checks lengths, and parseKeyBits reads that same nine-integer sequence back from key.
 * The getters return the stored fields.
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

final class RSAPrivateCrtKey 
    extends PrivateKeyInfo 
	implements java.security.interfaces.RSAPrivateCrtKey, Serializable {
	
	static final long serialVersionUID = 4979297236007557055L;
    /**
     * Always zero for keys built here; parseKeyBits rejects any other value.
     */
    private BigInteger version = BigInteger.ZERO;
    
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    /**
     * Five messages, written once by the static initializer below.
     */
    private static final String[] strings;
    
    // Builds the XOR-masked message table.
    static {
        String[] decoded = new String[5];
        String[] target = decoded;
        int i = 0;
        String string = "";
        int nextState = -1;
        // Same state-driven loop as in RSAKeyPairGenerator but with its own mask; states -1
        // through 3 fill slots 0 to 4 in order, and state 3 publishes the array.
        decodeLoop:
        for (;;) {
            int state = nextState;
            char[] cs = string.toCharArray();
            int length = cs.length;
            char[] chars = cs;
            for (int pos = 0; pos < length; pos++) {
            char[] buffer = chars;
            int at = pos;
            char c = buffer[at];
            char mask;
            // For example, position 3 uses mask 38, and position 9 (9 % 5 = 4) falls to the
            // default mask 127.
            switch (pos % 5) {
                case 0:
                    mask = (char) 127;
                    break;
                case 1:
                    mask = (char) 17;
                    break;
                case 2:
                    mask = (char) 99;
                    break;
                case 3:
                    mask = (char) 38;
                    break;
                default:
                    mask = (char) 127;
                    break;
                }
            buffer[at] = (char) (c ^ mask);
            }
            string = new String(chars);
            string = string.intern();
            switch (state) {
            case 0:
            	target[i] = string;
                target = decoded;
                i = 2;
                string = "";
                nextState = 1;
                break;
            case 1:
            	target[i] = string;
                target = decoded;
                i = 3;
                string = "";
                nextState = 2;
                break;
            case 2:
            	target[i] = string;
                target = decoded;
                i = 4;
                string = "";
                nextState = 3;
                break;
            case 3:
            	target[i] = string;
                strings = decoded;
                break decodeLoop;
            default:
            	target[i] = string;
                target = decoded;
                i = 1;
                string = "";
                 nextState = 0;
                break;
            }
        }
    }
    
    public RSAPrivateCrtKey(BigInteger modulus,
			    BigInteger privateExponent,
			    BigInteger publicExponent, BigInteger p,
			    BigInteger q, BigInteger primeExponentP,
			    BigInteger primeExponentQ,
			    BigInteger crtCoefficient)
	throws InvalidKeyException {
	    algid = new AlgIdRSA();
	    byte[] mb_arr;
	    // Zero marks a component as missing: it becomes null so completeKeyParts derives it.
	    // toByteArray gives two's-complement bytes, which completeKeyParts reads as an unsigned
	    // magnitude.
	    if (modulus.compareTo(BigInteger.ZERO) == 0)
		mb_arr = null;
	    else
		mb_arr = modulus.toByteArray();
	    byte[] pe_arr;
	    if (privateExponent.compareTo(BigInteger.ZERO) == 0)
		pe_arr = null;
	    else
		pe_arr = privateExponent.toByteArray();
	    byte[] pub_arr;
	    if (publicExponent.compareTo(BigInteger.ZERO) == 0)
		pub_arr = null;
	    else
		pub_arr = publicExponent.toByteArray();
	    byte[] p_arr;
	    if (p.compareTo(BigInteger.ZERO) == 0)
		p_arr = null;
	    else
		p_arr = p.toByteArray();
	    byte[] q_arr;
	    if (q.compareTo(BigInteger.ZERO) == 0)
		q_arr = null;
	    else
		q_arr = q.toByteArray();
	    byte[] pd_arr;
	    if (primeExponentP.compareTo(BigInteger.ZERO) == 0)
		pd_arr = null;
	    else
		pd_arr = primeExponentP.toByteArray();
	    byte[] qd_arr;
	    if (primeExponentQ.compareTo(BigInteger.ZERO) == 0)
		qd_arr = null;
	    else
		qd_arr = primeExponentQ.toByteArray();
	    byte[] c_arr;
	    if (crtCoefficient.compareTo(BigInteger.ZERO) == 0)
		c_arr = null;
	    else
		c_arr = crtCoefficient.toByteArray();
	    // The index order n, d, e, p, q, dP, dQ, qInv is the one completeKeyParts relies on.
	    byte[][] rsa_input_vals = {
		mb_arr, pe_arr, pub_arr, p_arr, q_arr, pd_arr, qd_arr,
		c_arr
	    };
	    // Any failure during derivation, such as a NullPointerException for a missing p, q or e or
	    // an ArithmeticException when no inverse exists, is reported as InvalidKeyException.
	    try {
		completeKeyParts(rsa_input_vals);
	    } catch (Exception e) {
		throw new InvalidKeyException(strings[0]
						  + e.getMessage());
	    } 
	    
	    // The slots now hold two's-complement bytes from toByteArray, so the signed constructor
	    // restores positive values.
	    this.modulus = new BigInteger(rsa_input_vals[0]);
	    this.privateExponent = new BigInteger(rsa_input_vals[1]);
	    this.publicExponent = new BigInteger(rsa_input_vals[2]);
	    this.primeP = new BigInteger(rsa_input_vals[3]);
	    this.primeQ = new BigInteger(rsa_input_vals[4]);
	    this.primeExponentP = new BigInteger(rsa_input_vals[5]);
	    this.primeExponentQ = new BigInteger(rsa_input_vals[6]);
	    this.crtCoefficient = new BigInteger(rsa_input_vals[7]);
	    // The check uses the completed, possibly swapped values, so a derived modulus is checked
	    // too.
	    RSAKeyFactory.checkProviderKeyLengths(this.modulus.bitLength(), this.publicExponent);
	    try {
		DerOutputStream derOutputStream
		    = new DerOutputStream();
		// The DER order puts e before d, unlike the array order used above.
		DerValue[] derValues = new DerValue[9];
		derValues[0] = new DerValue(DerValue.tag_Integer,
						     version
							 .toByteArray());
		derValues[1] = new DerValue(DerValue.tag_Integer,
						     this.modulus
							 .toByteArray());
		derValues[2] = new DerValue(DerValue.tag_Integer,
						     this.publicExponent
							 .toByteArray());
		derValues[3] = new DerValue(DerValue.tag_Integer,
						     this.privateExponent
							 .toByteArray());
		derValues[4] = new DerValue(DerValue.tag_Integer, this.primeP
							     .toByteArray());
		derValues[5] = new DerValue(DerValue.tag_Integer, this.primeQ
							     .toByteArray());
		derValues[6] = new DerValue(DerValue.tag_Integer,
						     this.primeExponentP
							 .toByteArray());
		derValues[7] = new DerValue(DerValue.tag_Integer,
						     this.primeExponentQ
							 .toByteArray());
		derValues[8] = new DerValue(DerValue.tag_Integer,
						     this.crtCoefficient
							 .toByteArray());
		// putSequence wraps the nine integers in one SEQUENCE, whose bytes become key before
		// encode builds the outer structure.
		derOutputStream.putSequence(derValues);
		key = derOutputStream.toByteArray();
		encode();
	    } catch (IOException e) {
		throw new InvalidKeyException(strings[1]
						  + e.getMessage());
	    } 
    }
    public RSAPrivateCrtKey(byte[] key) throws InvalidKeyException {
	    try {
		decode(key);
		// IOException from decoding becomes InvalidKeyException; a failed length check throws
		// InvalidKeyException directly.
		RSAKeyFactory.checkProviderKeyLengths(modulus.bitLength(), publicExponent);
	    } catch (IOException e) {
		throw new InvalidKeyException(e.getMessage());
	    } 
    }
    
    @Override
    public BigInteger getModulus() {
	return modulus;
    }
    
    @Override
    public BigInteger getPrivateExponent() {
	return privateExponent;
    }
    
    @Override
    public BigInteger getPublicExponent() {
	return publicExponent;
    }
    
    @Override
    public BigInteger getPrimeP() {
	return primeP;
    }
    
    @Override
    public BigInteger getPrimeQ() {
	return primeQ;
    }
    
    @Override
    public BigInteger getPrimeExponentP() {
	return primeExponentP;
    }
    
    @Override
    public BigInteger getPrimeExponentQ() {
	return primeExponentQ;
    }
    
    @Override
    public BigInteger getCrtCoefficient() {
	return crtCoefficient;
    }
    
    protected void parseKeyBits() throws IOException {
	try {
	    DerValue derValue = new DerValue(key);
	    // Reads the nine integers in sequence order from the contents of the outer DER value.
	    version = derValue.getData().getInteger();
	    // Only version 0, the two-prime form, is accepted.
	    if (version.intValue() != 0)
		throw new IOException(strings[3]);
	    modulus = derValue.getData().getPositiveBigInteger();
	    publicExponent = derValue.getData().getPositiveBigInteger();
	    privateExponent = derValue.getData().getPositiveBigInteger();
	    primeP = derValue.getData().getPositiveBigInteger();
	    primeQ = derValue.getData().getPositiveBigInteger();
	    primeExponentP = derValue.getData().getPositiveBigInteger();
	    primeExponentQ = derValue.getData().getPositiveBigInteger();
	    crtCoefficient = derValue.getData().getPositiveBigInteger();
	    // Leftover bytes after the ninth integer are treated as a malformed key.
	    if (derValue.getData().available() != 0)
		throw new IOException(strings[2]);
	} catch (Exception e) {
	    // Every failure, including the two IOExceptions above, is rethrown with a message prefix.
	    throw new IOException(strings[4]
				      + e.getMessage());
	} 
    }
    
    // Fills in missing CRT components and orders the primes so that p > q.
    private static void completeKeyParts(byte[][] key_arr) {
	// Indices match the constructor: 0 n, 1 d, 2 e, 3 p, 4 q, 5 dP, 6 dQ, 7 qInv; null slots stay
	// null.
	BigInteger[] rsa_input_vals = new BigInteger[8];
	for (int i = 0; i < 8; i++) {
	    if (key_arr[i] != null)
		rsa_input_vals[i]
		    = new BigInteger(1, key_arr[i]);
	}
	// When p < q the primes and their exponents swap together and qInv is dropped, since q^-1 mod
	// p changes once the roles change. For example, p = 5 and q = 11 become p = 11 and q = 5, and
	// the new qInv is 5^-1 mod 11 = 9 because 5 * 9 = 45 = 4 * 11 + 1.
	if (rsa_input_vals[3].compareTo(rsa_input_vals[4]) < 0) {
	    BigInteger tmp = rsa_input_vals[3];
	    rsa_input_vals[3] = rsa_input_vals[4];
	    rsa_input_vals[4] = tmp;
	    tmp = rsa_input_vals[5];
	    rsa_input_vals[5] = rsa_input_vals[6];
	    rsa_input_vals[6] = tmp;
	    rsa_input_vals[7] = null;
	} 
	if (rsa_input_vals[7] == null)
	    rsa_input_vals[7] = rsa_input_vals[4].modInverse(rsa_input_vals[3]);
	if (rsa_input_vals[0] == null)
	    rsa_input_vals[0]
		= rsa_input_vals[3].multiply(rsa_input_vals[4]);
	// d = e^-1 mod (p-1)(q-1). With e = 3, p = 11 and q = 5, phi = 40 and d = 27, because 3 * 27 =
	// 81 = 2 * 40 + 1.
	if (rsa_input_vals[1] == null)
	    rsa_input_vals[1]
		= (rsa_input_vals[2].modInverse
		   ((rsa_input_vals[3].subtract(BigInteger.ONE)).multiply
		    (rsa_input_vals[4].subtract(BigInteger.ONE))));
	// Continuing the example, dP = 27 mod 10 = 7 and, at the next step, dQ = 27 mod 4 = 3.
	if (rsa_input_vals[5] == null)
	    rsa_input_vals[5]
		= (rsa_input_vals[1].mod
		   (rsa_input_vals[3].subtract(BigInteger.ONE)));
	if (rsa_input_vals[6] == null)
	    rsa_input_vals[6]
		= (rsa_input_vals[1].mod
		   (rsa_input_vals[4].subtract(BigInteger.ONE)));
	// e is never derived, so if it is missing this loop or an earlier step throws, and the
	// constructor turns that into InvalidKeyException.
	for (int j = 0; j < 8; j++)
	    key_arr[j] = rsa_input_vals[j].toByteArray();
    }

	@Override
	public void destroy() throws DestroyFailedException {
	}

	@Override
	public boolean isDestroyed() {
		return false;
	}
}
