package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Full-Hardware implementation of DES Algorithm.
 */

public class FullHardwareDESCipher extends AbstractFullHardwareCipher implements BlockCipherInfo {

    private static final String cipherName;
    private static String algorithmName;

    /**
     * Create a new instance of Full-Hardware DES.
     */
    public FullHardwareDESCipher() {
    }

    public FullHardwareDESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        super(mode, padding);
    }

    /**
     * Returns the block size (in bytes).
     * 
     * @return The block size (in bytes).
     */
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * Returns the String that identifies the algorithm used by this cipher.
     * 
     * @return The String that identifies the algorithm.
     */
    @Override
    protected String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * This method determines the size of a particular Key. For a DES Key, the
     * key length must be 8 bytes, else an InvalidKeyException is thrown.
     * 
     * @param key
     *            the key of the cipher
     * @return The key size in bits (56)
     * @exception InvalidKeyException
     *                If the length of the encoded key is invalid.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (key.getEncoded().length != 8)
            throw new InvalidKeyException();
        return 56;
    }
    static {
        String str = "";
        int idx = -1;
        while (true) {
            char[] data = str.toCharArray();
            int bound = data.length;
            for (int pos = 0; bound > pos; pos++) {
                char ch = data[pos];
                int xor;
                switch (pos % 5) {
                    case 0: {
                        xor = 97;
                        break;
                    }
                    case 1: {
                        xor = 52;
                        break;
                    }
                    case 2: {
                        xor = 3;
                        break;
                    }
                    case 3: {
                        xor = 1;
                        break;
                    }
                    default: {
                        xor = 65;
                        break;
                    }
                }
                data[pos] = (char) (ch ^ xor);
            }
            String val = new String(data).intern();
            switch (idx) {
                case 0: {
                    cipherName = val;
                    break;
                }
                default: {
                    algorithmName = val;
                    str = ("");
                    idx = 0;
                    continue;
                }
            }
            break;
        }
    }
}
