/*
 * Supplies the DES-specific pieces that the buffering cipher base class asks for: the algorithm
 * name, a DesEngine as the block engine, an 8-byte block size and a key-size check.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This class provides the DES implementation.
 */
public final class DESCipher extends AbstractBufferingCipher implements BlockCipherInfo {

    private static final String alias;

    private static final String algorithmName;

    static {
		String[] strings = new String[]{
				"",
				""
		};
		char[] t;
		char[] hashKey = new char[]{0x7D, 0x37, 0x02, 0x28, 0x23};
		for(int i = 0; i < strings.length; i++) {
			t = strings[i].toCharArray();
			for(int j = 0, len = t.length; j<len; t[j] = (char) ((int)t[j]^(int)hashKey[j++%hashKey.length])) {/*empty*/}
			strings[i] = new String(t).intern();
		}
    	
		algorithmName = strings[0];
    	alias = strings[1];
	}

    public DESCipher() {
        super();
    }

    public DESCipher(String padding, String mode) throws NoSuchAlgorithmException, NoSuchPaddingException {
        super(padding, mode);
    }

    /**
     * Returns the name of the engine
     * @return the name of the engine
     */
    @Override
    protected String getAlgorithmName() {
        return DESCipher.algorithmName;
    }


    /**
     * This is where the algorithm engine is instantiated.
     */
    @Override
    protected void initEngine() {
        this.engine = new DesEngine();
    }

    protected  int engineGetBlockSize() { return 8; }


    protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Only keys whose encoding is exactly 8 bytes are accepted. The reported size is 56 bits
		// because DES uses 56 of the 64 key bits and the remaining bits are parity.
		if(key.getEncoded().length != 8) {
			throw new InvalidKeyException();
		}
		return 56;
    }
}
