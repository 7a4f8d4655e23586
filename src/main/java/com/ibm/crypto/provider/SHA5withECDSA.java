/*
 * Computes ECDSA message digests with a digest engine whose algorithm name is built when the class
 * loads, then shortens each digest to the curve's field size. The constructor fetches that engine
 * from the provider instance. computeDigest finishes the hash and keeps only the leading bytes
 * that fit in fieldSize bits.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA5withECDSA extends AbstractSHAwithECDSA {
        private static final String algorithmName;

    static {
        char[] keyChars = "".toCharArray();
        int keyLength = keyChars.length;
        char temp = 0;
        // Each character is XORed with one of five masks picked by its position modulo 5, and the
        // result is interned as the digest name.
        for (int i = 0; i < keyLength; i++) {
            switch (i % 5) {
                case 0:
                    temp = (char) 124;
                    break;
                case 1:
                    temp = (char) 7;
                    break;
                case 2:
                    temp = (char) 55;
                    break;
                case 3:
                    temp = (char) 76;
                    break;
                default:
                    temp = (char) 58;
                    break;
            }
            keyChars[i] = (char) (keyChars[i] ^ temp);
        }
        algorithmName = (new String(keyChars)).intern();
    }

    public SHA5withECDSA()
            throws NoSuchAlgorithmException, NoSuchProviderException {
        messageDigest = MessageDigest.getInstance(algorithmName, IBMJCE.getInstance());
    }

    @Override
    protected byte[] computeDigest() {
        byte rDigest[] = messageDigest.digest();
        // Truncation happens only when the digest has more bits than the field, and it keeps the
        // leftmost fieldSize/8 bytes: a 64-byte digest with fieldSize 384 keeps 48 bytes, while
        // fieldSize 521 keeps all 64 because 512 is not above 521.
        if (rDigest.length << 3 > fieldSize) {
            byte newRDigest[] = new byte[fieldSize >> 3];
            System.arraycopy(rDigest, 0, newRDigest, 0, newRDigest.length);
            rDigest = newRDigest;
        }
        return rDigest;
    }
}
