package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * This class implements the key material generation mechanism that is internal
 * to the TLS protocol.
 *
 * This code supports the following versions of the SSLv3 and TLS protocol:
 * SSLv3, TLS 1.0, TLS 1.1, and TLS 1.2.
 */
public final class TlsKeyMaterialGenerator extends KeyGeneratorSpi
{
    private static final String algorithmName;

    /** The TlsKeyMaterialParameterSpec instance that is set when engineInit is called */
    private TlsKeyMaterialParameterSpec keySpec;

    /** The protocol version for the key material generation as reported by the key material spec */
    private int protocolVersion;



    /**
     * Constructor
     */
    public TlsKeyMaterialGenerator()
    {
        if (!IBMJCE.isAuthorized(getClass()))
        {
            throw new SecurityException(decodedStrings[17]);
        }
    }



    /**
     * Does not make sense to provide just a random source
     */
    @Override
    protected void engineInit(SecureRandom random)
    {
        throw new InvalidParameterException(decodedStrings[0]);
    }



    /**
     *   Initialize the key material generator.
     *
     *   @param params  The parameters needed to initialize the key generator.
     *              These parameters will be used during the key generation process.
     *   @param random  The application code random that will be used if any
     *              random number generation is required to build the key.
     *
     *  @exception InvalidAlgorithmParameterException  If the specified parameters
     *              are invalid or inappropriate for this key generator.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
    	//check the params input
        if (!(params instanceof TlsKeyMaterialParameterSpec)) {
            throw new InvalidAlgorithmParameterException(decodedStrings[14]);
        }

        keySpec = (TlsKeyMaterialParameterSpec)params;

        //check the format option of master secret SecretKey
        if (!decodedStrings[16].equals(keySpec.getMasterSecret().getFormat())) {
            throw new InvalidAlgorithmParameterException(decodedStrings[15]);
        }

        protocolVersion = (keySpec.getMajorVersion() << 8) | keySpec.getMinorVersion();

        //check whether the protocol version is within the range of SSLv3/TLSv1.0 to TLSv1.2
        if (protocolVersion < 0x0300 || protocolVersion > 0x0303) {
            throw new InvalidAlgorithmParameterException(decodedStrings[13]);
        }
    }



    /**
     * Does not make sense to provide just a random source
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random)
    {
        throw new InvalidParameterException(decodedStrings[1]);
    }



    /**
     * Generate a key for TLS.
     *
     * Note that this generateKey method will return an
     * TlsKeyMaterialSpec instead of a SecretKey, because TLS requires key
     * material in addition to the key.
     *
     * @return The SecretKey being generated
     * @exception IllegalStateException  If the keygenerator is not initialized
     * @exception ProviderException      If an internal error occurs
     */
    @Override
    protected SecretKey engineGenerateKey()
    {
    	try {
	        if (keySpec == null) {
	            throw new IllegalStateException(decodedStrings[2]);
	        }
	        return generateKeyMaterial();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
    
    /**
     * Generate the key material
     *
     * @return the key material
     * @throws GeneralSecurityException  
     */
    private SecretKey generateKeyMaterial() throws GeneralSecurityException
    {
        /* Fields common to SSLv3, TLS1.0, TLS1.1 */
        byte[] master = keySpec.getMasterSecret().getEncoded();
        byte[] clientR = keySpec.getClientRandom();
        byte[] serverR = keySpec.getServerRandom();
        SecretKeySpec clientMac = null;
        SecretKeySpec serverMac = null;
        SecretKeySpec clientCipher = null;
        SecretKeySpec serverCipher = null;
        IvParameterSpec clientIV = null;
        IvParameterSpec serverIV = null;

        int macSize = keySpec.getMacKeyLength();
        int expandedCipherSize = keySpec.getExpandedCipherKeyLength();
        boolean cipherIsExportable = (expandedCipherSize != 0);     // Determine if the cipher is export

        int cipherSize = keySpec.getCipherKeyLength();
        int ivSize = keySpec.getIvLength();
        // Exportable ciphers take no IVs from the key block
        int keyblockLength = (macSize + cipherSize + (cipherIsExportable ? 0 : ivSize)) * 2;    // Two copies needed

        byte[] key_block = new byte[keyblockLength];
        MessageDigest sha = null;
        MessageDigest md5 = null;
        String cipherName = keySpec.getCipherName();

        /* The actual key material generation starts here */

        if (protocolVersion >= 0x0303)   // Is this TLS v1.2+
        {
        	 byte[] seed = TlsPrf.concat(serverR, clientR);           // Server random comes first

             /* Derivation of the master secret happens elsewhere */
             key_block = TlsPrf.doTLS12PRF(master, TlsPrf.LABEL_KEY_EXPANSION, seed, keyblockLength,
                                   keySpec.getPRFHashAlg(),
                                   keySpec.getPRFHashLength(),
                                   keySpec.getPRFBlockSize());
        }
        else   // Is pre-1.2
        {
            // SSLv3
            if (protocolVersion < 0x0301 &&
                (!cipherName.equals(decodedStrings[11]) && !cipherName.equals(decodedStrings[5])))
            {
                int generated = 0;
                md5 = MessageDigest.getInstance(decodedStrings[3]);
                sha = MessageDigest.getInstance(decodedStrings[8]);
                key_block = new byte[keyblockLength];
                byte[] tmp_hash = new byte[20];
                byte[] tmpSecret = null;

                // Build the output key block sixteen bytes at a time
                for (int i = 0; keyblockLength > 0; i++, keyblockLength -= 16)
                {
                    sha.update(TlsPrf.SSL3_CONST[i]);       // Build the 'A' value
                    sha.update(master);
                    sha.update(serverR);
                    sha.update(clientR);
                    sha.digest(tmp_hash, 0, 20);

                    md5.update(master);
                    md5.update(tmp_hash);
                    if (keyblockLength >= 16)
                    {                              // Can copy into the output
                        md5.digest(key_block, generated, 16);
                        generated += 16;
                    }
                    else
                    {                              // Can only copy partially
                        tmpSecret = new byte[16];
                        md5.digest(tmpSecret, 0, 16);
                        System.arraycopy(tmpSecret, 0, key_block, generated, keyblockLength);
                        generated += keyblockLength;
                    }
                }
            } else {	
                // TLS v1.0/v1.1, and SSLv3 for the two listed cipher names
                md5 = MessageDigest.getInstance(decodedStrings[6]);
                sha = MessageDigest.getInstance(decodedStrings[9]);
                byte[] seed = TlsPrf.concat(serverR, clientR);  // Server random comes first
                key_block = TlsPrf.doTLS10PRF(master, TlsPrf.LABEL_KEY_EXPANSION, seed, keyblockLength, md5, sha);
            }
        }

        int offset = 0;
        // The MAC keys are only extracted when the cipher name does not contain decodedStrings[4]
        if (!cipherName.contains(decodedStrings[4])) {
            // Extract the MAC keys if needed
            if (macSize != 0)
            {
                byte[] tmpBuffer = new byte[macSize];
                System.arraycopy(key_block, offset, tmpBuffer, 0, macSize);
                offset += macSize;
                clientMac = new SecretKeySpec(tmpBuffer, decodedStrings[10]);
                System.arraycopy(key_block, offset, tmpBuffer, 0, macSize);
                offset += macSize;
                serverMac = new SecretKeySpec(tmpBuffer, decodedStrings[7]);
            }

            if (cipherSize == 0) {
                return new TlsKeyMaterialSpec(clientMac, serverMac);
            }
        }

        String algorithm = keySpec.getCipherAlgorithm();

        // Extract the cipher keys
        byte[] clientK = new byte[cipherSize];
        System.arraycopy(key_block, offset, clientK, 0, cipherSize);
        offset += cipherSize;
        byte[] serverK = new byte[cipherSize];
        System.arraycopy(key_block, offset, serverK, 0, cipherSize);
        offset += cipherSize;

        // Exportable ciphers need their keys expanded
        if (!cipherIsExportable)
        {
            /*
              *
              *  Strong cipher processing
              *
              */
        	clientCipher = new SecretKeySpec(clientK, algorithm);
            serverCipher = new SecretKeySpec(serverK, algorithm);

            if (ivSize != 0)
            {
                byte[] tmpBuffer = new byte[ivSize];
                System.arraycopy(key_block, offset, tmpBuffer, 0, ivSize);
                offset += ivSize;
                clientIV = new IvParameterSpec(tmpBuffer);
                System.arraycopy(key_block, offset, tmpBuffer, 0, ivSize);
                offset += ivSize;
                serverIV = new IvParameterSpec(tmpBuffer);
            }
        }
        else    // else is an exportable temp key required cipher
        {
        	 /*
               *
               * TLS code dealing with exportable temporary keys
               *
               */

             // Exportable ciphers are not supported from TLS v1.1 on
             if (protocolVersion >= 0x0302) {
              throw new RuntimeException(decodedStrings[12]);
             }
              if (protocolVersion == 0x0301)
              {
                  byte[] usseed;
                  byte[] out1;

                  usseed = TlsPrf.concat(clientR, serverR);   // Client random comes first here

                  // Ok, let's do the client key first
                  out1 = TlsPrf.doTLS10PRF(clientK, TlsPrf.LABEL_CLIENT_WRITE_KEY, usseed, expandedCipherSize,
                                    md5, sha);
                  clientCipher = new SecretKeySpec(out1, algorithm);

                  // Next, let's do the server key second
                  out1 = TlsPrf.doTLS10PRF(serverK, TlsPrf.LABEL_SERVER_WRITE_KEY, usseed, expandedCipherSize,
                                    md5, sha);
                  serverCipher = new SecretKeySpec(out1, algorithm);

                  // Lastly, if the IV exists then generate some IVs too
                  if (ivSize != 0)
                  {
                      byte[] tmpBuffer = new byte[ivSize];
                      byte[] iv = TlsPrf.doTLS10PRF(null, TlsPrf.LABEL_IV_BLOCK, usseed, ivSize << 1,
                                     md5, sha);
                      System.arraycopy(iv, 0, tmpBuffer, 0, ivSize);
                      clientIV = new IvParameterSpec(tmpBuffer);

                      System.arraycopy(iv, ivSize, tmpBuffer, 0, ivSize);
                      serverIV = new IvParameterSpec(tmpBuffer);
                  }
              }
              else    // else is pre-TLS v1.0 (i.e. SSLv3 processing)
              {
                  byte[] outKey = new byte[expandedCipherSize];

                  // For clientK first
                  md5.update(clientK);
                  md5.update(clientR);
                  md5.update(serverR);
                  System.arraycopy(md5.digest(), 0, outKey, 0, expandedCipherSize);
                  clientCipher = new SecretKeySpec(outKey, algorithm);

                  // Now for serverK
                  md5.update(serverK);
                  md5.update(serverR);
                  md5.update(clientR);
                  System.arraycopy(md5.digest(), 0, outKey, 0, expandedCipherSize);
                  serverCipher = new SecretKeySpec(outKey, algorithm);

                  if (ivSize != 0)
                  {
                      byte[] tmpBuffer = new byte[ivSize];

                      md5.update(clientR);
                      md5.update(serverR);
                      System.arraycopy(md5.digest(), 0, tmpBuffer, 0, ivSize);
                      clientIV = new IvParameterSpec(tmpBuffer);

                      md5.update(serverR);
                      md5.update(clientR);
                      System.arraycopy(md5.digest(), 0, tmpBuffer, 0, ivSize);
                      serverIV = new IvParameterSpec(tmpBuffer);
                  }
              }
        }

       return new TlsKeyMaterialSpec(clientMac, serverMac, clientCipher, clientIV,
                                     serverCipher, serverIV);
    }

	/** Decoded strings. */
	private static final String[] decodedStrings;

	static {
		String[] strings = new String[18];
		algorithmName = decode("");
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		decodedStrings = strings;
	}

	/**
	 * XORs every character with a five-character repeating key and interns the result.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 58;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
