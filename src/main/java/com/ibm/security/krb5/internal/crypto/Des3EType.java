/*
 * Implements a Kerberos triple-DES encryption type with HMAC-SHA1 integrity. encrypt puts one
 * random block in front of the data, zero-pads it to a multiple of 8 bytes, encrypts it under a
 * key derived from the base key and usage, and appends an HMAC-SHA1 of the plaintext under a
 * second derived key. decrypt splits off the trailing 20-byte MAC, decrypts the rest and checks
 * the MAC. It then strips the leading block and leaves the plaintext in an instance field, which
 * decryptedData returns, so decrypt must run first. deriveKey and makeKey turn a base key and
 * constant into a 24-byte key with parity, and stringToKey builds a base key from a password.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingFlag;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType
{
	/**
	 * Usage numbers for encrypt and decrypt; the chosen value becomes the first four big-endian
	 * bytes of the key-derivation constant.
	 */
	public static final int KD_AS_REQ_PA_ENC_TS = 1;
	public static final int KD_KDC_REP_TICKET = 2;
	public static final int KD_AS_REP_ENCPART = 3;
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
	public static final int KD_TGS_REQ_AUTH = 7;
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;
	public static final int KD_AP_REQ_AUTH = 11;
	public static final int KD_AP_REP_ENCPART = 12;
	public static final int KD_KRB_PRIV_ENCPART = 13;
	public static final int KD_KRB_CRED_ENCPART = 14;
	public static final int KD_KRB_SAFE_CKSUM = 15;
	public static final int KD_APP_DATA_ENCRYPT = 16;
	public static final int KD_APP_DATA_CKSUM = 17;
	public static final int KD_KRB_ERROR_CKSUM = 18;
	public static final int KD_AD_KDCISSUED_CKSUM = 19;
	public static final int KD_AD_MTE = 20;
	public static final int KD_AD_ITE = 21;
	public static final int KD_GSS_DES_WRAP = 22;
	public static final int KD_GSS_DES_MIC = 23;
	public static final int KD_GSS_DES_SEQ = 24;
	/**
	 * Fifth byte of the derivation constant, which picks the derived key's role; encrypt and
	 * decrypt use 0xAA for the cipher key and 0x55 for the HMAC key.
	 */
	public static final byte KD_CHECKSUM = (byte) 0x99;
	public static final byte KD_ENCRYPTION = (byte) 0xAA;
	public static final byte KD_INTEGRITY = (byte) 0x55;
	/**
	 * 24 bytes holds three 8-byte DES keys; NFOLD_SIZE is three 7-byte seeds, each widened by
	 * makeKey to 8 bytes.
	 */
	public static final int KEY_SIZE = 24;
	public static final int NFOLD_SIZE = 21;
	public static final int BLOCK_SIZE = 8;
	public static final int SHA1_DIGEST_SIZE = 20;
	private static final byte[] KERBEROS;
	private static final byte[] ZERO_IV;
	private static String DES3;
	/**
	 * Plaintext of the last successful decrypt on this instance; a failed decrypt leaves the
	 * earlier value, and concurrent decrypts on one instance overwrite each other's result.
	 */
	private byte[] decrypted = null;

	public Des3EType()
	{
	}

	@Override
	public int eType()
	{
		return 16;
	}

	@Override
	public final byte[] decryptedData(byte[] cipher)
	{
		// Ignores its argument and returns what the last decrypt stored, or null if none has
		// succeeded.
		return decrypted;
	}

	@Override
	public int confounderSize()
	{
		// One DES block, matching the random block encrypt places in front of the data.
		return BLOCK_SIZE;
	}

	@Override
	public int minimumPadSize()
	{
		// encrypt pads with 0 to 7 zero bytes as needed, so no padding is required.
		return 0;
	}

	@Override
	public int blockSize()
	{
		return BLOCK_SIZE;
	}

	@Override
	public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException
	{
		return null;
	}

	@Override
	public int checksumSize()
	{
		return -1;
	}

	@Override
	public int checksumType()
	{
		return -1;
	}

	@Override
	public int keyType()
	{
		return 16;
	}

	@Override
	public int keySize()
	{
		return KEY_SIZE;
	}

	/**
	 * The usage-less variants are refused because both derived keys depend on a usage number.
	 */
	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException
	{
		I18NException.throwUnsupportedOperationException(strings[47]);
		return null;
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException
	{
		I18NException.throwUnsupportedOperationException(strings[7]);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException
	{
		I18NException.throwUnsupportedOperationException(strings[0]);
		return null;
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException
	{
		I18NException.throwUnsupportedOperationException(strings[10]);
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException
	{
		// A null IV passes through, so the four-argument decrypt substitutes ZERO_IV.
		decrypt(cipher, key, null, usage);
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException
	{
		if(Krb5Debug.on(Krb5Debug.CRYPTO))
		{
			(new Krb5Debug(strings[24] + Thread.currentThread().getName() + strings[19])).out(Krb5Debug.CRYPTO, DES3 + strings[25] + usage);
		}
		checkInputs(cipher, key, iv, usage);
		// The input must at least hold the 20-byte MAC; for a 13-byte message encrypt produces 24
		// encrypted bytes plus 20, and here len = 44 - 20 = 24.
		if(cipher.length < SHA1_DIGEST_SIZE)
		{
			I18NException.throwIllegalArgumentException(strings[17]);
		}
		if(iv == null)
		{
			iv = ZERO_IV;
		}
		byte[] e1 = null;
		byte[] e2 = null;
		try
		{
			// The array t holds the big-endian usage in bytes 0 to 3 and a role byte in byte 4,
			// overwritten between the two derivations; for usage 13 it is 00 00 00 0D AA, then 00
			// 00 00 0D 55.
			byte[] t = new byte[5];
			intToBytesMSBF(usage, t);
			int len = cipher.length - SHA1_DIGEST_SIZE;
			byte[] e0 = new byte[len];
			System.arraycopy(cipher, 0, e0, 0, len);
			t[4] = KD_ENCRYPTION;
			e1 = deriveKey(key, t);
			byte[] s = des3encrypt(e0, iv, e1, Cipher.DECRYPT_MODE);
			byte[] e3 = new byte[SHA1_DIGEST_SIZE];
			System.arraycopy(cipher, len, e3, 0, SHA1_DIGEST_SIZE);
			t[4] = KD_INTEGRITY;
			e2 = deriveKey(key, t);
			// The MAC covers the decrypted plaintext, confounder and zero padding included, just
			// as encrypt computes it over pd.
			byte[] hmac = hmacSha1(s, e2);
			// MessageDigest.isEqual compares both whole arrays rather than stopping at the first
			// differing byte.
			if(!MessageDigest.isEqual(hmac, e3))
			{
				if(Krb5Debug.on(Krb5Debug.CRYPTO))
				{
					Krb5Debug krb5 = new Krb5Debug(strings[22] + Thread.currentThread().getName() + strings[15]);
					krb5.out(Krb5Debug.CRYPTO, DES3 + strings[18]);
					krb5.out(Krb5Debug.CRYPTO, DES3 + strings[23] + (new HexDumpEncoder()).encodeBuffer(e3));
				}
				// On a mismatch no plaintext is stored, so the field keeps its earlier value.
				throw new KrbApErrException(31);
			}
			if(s.length < BLOCK_SIZE)
			{
				throw new KrbApErrException(31, strings[26], null);
			}
			// drop the leading confounder block
			byte[] plain = new byte[s.length - BLOCK_SIZE];
			// Only the leading block is removed; the zero padding from encrypt stays, so 13 bytes
			// of data come back as 16 bytes ending in three zeros.
			System.arraycopy(s, BLOCK_SIZE, plain, 0, plain.length);
			decrypted = plain;
			if(Krb5Debug.on(Krb5Debug.CRYPTO))
			{
				Krb5Debug krb5 = new Krb5Debug(strings[16] + Thread.currentThread().getName() + strings[20]);
				krb5.out(Krb5Debug.CRYPTO, DES3 + strings[21]);
				krb5.out(Krb5Debug.CRYPTO, decrypted);
			}
		}
		catch(KrbCryptoException krbe)
		{
			throw krbe;
		}
		catch(Exception e)
		{
			throw new KrbCryptoException(e.toString(), true);
		}
		finally
		{
			// The derived keys are wiped on every exit, success or failure; the caller's base key
			// is not touched.
			if(e1 != null)
			{
				Arrays.fill(e1, (byte) 0);
			}
			if(e2 != null)
			{
				Arrays.fill(e2, (byte) 0);
			}
		}
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException
	{
		return encrypt(data, key, null, usage);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException
	{
		if(Krb5Debug.on(Krb5Debug.CRYPTO))
		{
			(new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[35])).out(Krb5Debug.CRYPTO, DES3 + strings[33] + usage);
		}
		checkInputs(data, key, iv, usage);
		if(iv == null)
		{
			iv = ZERO_IV;
		}
		byte[] e1 = null;
		byte[] e2 = null;
		try
		{
			byte[] t = new byte[5];
			intToBytesMSBF(usage, t);
			t[4] = KD_ENCRYPTION;
			e1 = deriveKey(key, t);
			t[4] = KD_INTEGRITY;
			e2 = deriveKey(key, t);
			// Pads to a block boundary: 13 bytes gives 13 % 8 = 5 and a pad of 3, while 16 bytes
			// gives no pad.
			int padSize = 0;
			if(data.length % BLOCK_SIZE != 0)
			{
				padSize = BLOCK_SIZE - data.length % BLOCK_SIZE;
			}
			byte[] r = RandomBytes.generate(BLOCK_SIZE);
			// For 13 bytes of data the layout is 8 random bytes, then the data, then 3 zero bytes,
			// 24 bytes in all.
			byte[] pd = new byte[r.length + data.length + padSize];
			System.arraycopy(r, 0, pd, 0, r.length);
			System.arraycopy(data, 0, pd, r.length, data.length);
			if(padSize != 0)
			{
				Arrays.fill(pd, r.length + data.length, pd.length, (byte) 0);
			}
			byte[] s = des3encrypt(pd, iv, e1, Cipher.ENCRYPT_MODE);
			// The MAC is taken over the plaintext pd, not the ciphertext, and is appended after
			// the ciphertext; decrypt relies on this layout.
			byte[] mac = hmacSha1(pd, e2);
			byte[] result = new byte[s.length + mac.length];
			System.arraycopy(s, 0, result, 0, s.length);
			System.arraycopy(mac, 0, result, s.length, mac.length);
			if(Krb5Debug.on(Krb5Debug.CRYPTO))
			{
				Krb5Debug krb5 = new Krb5Debug(strings[34] + Thread.currentThread().getName() + strings[32]);
				krb5.out(Krb5Debug.CRYPTO, DES3 + strings[30]);
				krb5.out(Krb5Debug.CRYPTO, result);
			}
			return result;
		}
		catch(KrbCryptoException krbe)
		{
			throw krbe;
		}
		catch(Exception e)
		{
			throw new KrbCryptoException(e.toString(), true);
		}
		finally
		{
			if(e1 != null)
			{
				Arrays.fill(e1, (byte) 0);
			}
			if(e2 != null)
			{
				Arrays.fill(e2, (byte) 0);
			}
		}
	}

	/**
	 * Requires non-null data and key, a key of exactly 24 bytes, and an IV that is either null or
	 * 8 bytes; usage is not checked.
	 */
	private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage)
	{
		if(data == null)
		{
			I18NException.throwIllegalArgumentException(strings[11]);
		}
		if(key == null)
		{
			I18NException.throwIllegalArgumentException(strings[12]);
		}
		if(key.length != KEY_SIZE)
		{
			I18NException.throwIllegalArgumentException(strings[14], new Integer[]{Integer.valueOf(KEY_SIZE), Integer.valueOf(key.length)});
		}
		if(iv != null && iv.length != BLOCK_SIZE)
		{
			I18NException.throwIllegalArgumentException(strings[13], new Integer[]{Integer.valueOf(BLOCK_SIZE), Integer.valueOf(iv.length)});
		}
	}

	/**
	 * Builds a new Cipher on each call, so calls share no cipher state; the same method decrypts
	 * when encryptMode is DECRYPT_MODE, and a null IV becomes the zero block.
	 */
	public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int encryptMode) throws KrbCryptoException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(strings[46]);
			SecretKeySpec desKeySpec = new SecretKeySpec(key, strings[45]);
			if(iv == null)
			{
				iv = ZERO_IV;
			}
			cipher.init(encryptMode, desKeySpec, new IvParameterSpec(iv), new SecureRandom());
			byte[] result = cipher.doFinal(data);
			if(Krb5Debug.on(Krb5Debug.CRYPTO))
			{
				Krb5Debug krb5 = new Krb5Debug(strings[43] + Thread.currentThread().getName() + strings[44]);
				krb5.out(Krb5Debug.CRYPTO, DES3 + strings[42]);
				krb5.out(Krb5Debug.CRYPTO, result);
			}
			return result;
		}
		catch(Exception e)
		{
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException
	{
		byte[] result = null;
		try
		{
			Mac shaHmac = Mac.getInstance(strings[6]);
			shaHmac.init(new SecretKeySpec(key, strings[2]));
			shaHmac.update(data);
			result = shaHmac.doFinal();
		}
		catch(Exception e)
		{
			throw new KrbCryptoException(e.toString(), true);
		}
		// Length check on the MAC; decrypt's comparison and encrypt's output layout both assume
		// exactly 20 bytes.
		if(result.length != SHA1_DIGEST_SIZE)
		{
			throw new KrbCryptoException(strings[5], new Integer[]{Integer.valueOf(result.length), Integer.valueOf(SHA1_DIGEST_SIZE)});
		}
		if(Krb5Debug.on(Krb5Debug.CRYPTO))
		{
			Krb5Debug krb5 = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[3]);
			krb5.out(Krb5Debug.CRYPTO, DES3 + strings[1]);
			krb5.out(Krb5Debug.CRYPTO, result);
		}
		return result;
	}

	/**
	 * Writes the value big-endian into bytes 0 to 3 and leaves any later bytes, such as the role
	 * byte in t[4], unchanged; 13 becomes 00 00 00 0D.
	 */
	static final void intToBytesMSBF(int x, byte[] xb)
	{
		xb[0] = (byte) (x >>> 24);
		xb[1] = (byte) (x >>> 16);
		xb[2] = (byte) (x >>> 8);
		xb[3] = (byte) x;
	}

	/**
	 * Builds a 4-byte constant with no role byte, which deriveKey then n-folds to 8 bytes.
	 */
	private static final byte[] intToBytesMSBF(int x)
	{
		byte[] result = new byte[4];
		result[0] = (byte) (x >>> 24);
		result[1] = (byte) (x >>> 16);
		result[2] = (byte) (x >>> 8);
		result[3] = (byte) x;
		return result;
	}

	/**
	 * The password is n-folded to 21 bytes, made into a 24-byte key with parity, and then passed
	 * through deriveKey with the fixed KERBEROS constant.
	 */
	public static final byte[] stringToKey(String passwd) throws KrbCryptoException
	{
		if(passwd == null)
		{
			I18NException.throwIllegalArgumentException(strings[48]);
		}
		NFold nf = new NFold(passwd);
		byte[] folded = nf.fold(NFOLD_SIZE);
		byte[] s = makeKey(folded);
		return deriveKey(s, KERBEROS);
	}

	public static final byte[] stringToKey(String passwd, String salt) throws KrbCryptoException
	{
		// The salt is appended directly to the password; a null salt gives the same key as no
		// salt.
		if(salt != null)
		{
			return stringToKey(passwd + salt);
		}
		return stringToKey(passwd);
	}

	public static final byte[] deriveKey(byte[] key, String constant) throws KrbCryptoException
	{
		if(constant == null)
		{
			I18NException.throwIllegalArgumentException(strings[29]);
		}
		byte[] bt = null;
		try
		{
			// EncodingFlag chooses between two charsets from the strings table; if the conversion
			// throws, the platform default charset is used.
			if(EncodingFlag.isSet())
			{
				bt = constant.getBytes(strings[27]);
			}
			else
			{
				bt = constant.getBytes(strings[28]);
			}
		}
		catch(Exception e)
		{
			bt = constant.getBytes();
		}
		return deriveKey(key, bt);
	}

	public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException
	{
		byte[] constant = intToBytesMSBF(usage);
		return deriveKey(key, constant);
	}

	public static final byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException
	{
		if(key == null)
		{
			I18NException.throwIllegalArgumentException(strings[36]);
		}
		if(constant == null)
		{
			I18NException.throwIllegalArgumentException(strings[40]);
		}
		if(key.length != KEY_SIZE)
		{
			I18NException.throwIllegalArgumentException(strings[41], new Integer[]{Integer.valueOf(KEY_SIZE), Integer.valueOf(key.length)});
		}
		byte[] foldedStr = null;
		byte[] derivedSeed = new byte[NFOLD_SIZE];
		// A constant of exactly 8 bytes is used as-is and any other length is n-folded to 8, so
		// the 5-byte constants from encrypt and decrypt are always folded.
		if(constant.length == BLOCK_SIZE)
		{
			foldedStr = new byte[BLOCK_SIZE];
			System.arraycopy(constant, 0, foldedStr, 0, BLOCK_SIZE);
		}
		else
		{
			NFold nf = new NFold(constant);
			foldedStr = nf.fold(BLOCK_SIZE);
		}
		byte[] rawKey = null;
		// Each pass encrypts the current block under the base key and feeds the output back: n=0
		// fills seed bytes 0 to 7, n=8 fills 8 to 15, and n=16 copies only 21 - 16 = 5 bytes and
		// stops, for three encryptions in all.
		for(int n = 0; n < NFOLD_SIZE; n += BLOCK_SIZE)
		{
			rawKey = des3encrypt(foldedStr, null, key, Cipher.ENCRYPT_MODE);
			if(NFOLD_SIZE - n <= BLOCK_SIZE)
			{
				System.arraycopy(rawKey, 0, derivedSeed, n, NFOLD_SIZE - n);
				break;
			}
			System.arraycopy(rawKey, 0, derivedSeed, n, BLOCK_SIZE);
			System.arraycopy(rawKey, 0, foldedStr, 0, BLOCK_SIZE);
		}
		// The scratch blocks are cleared before the key is built; derivedSeed is not cleared.
		Arrays.fill(foldedStr, (byte) 0);
		Arrays.fill(rawKey, (byte) 0);
		byte[] dk = makeKey(derivedSeed);
		if(Krb5Debug.on(Krb5Debug.CRYPTO))
		{
			Krb5Debug krb5 = new Krb5Debug(strings[39] + Thread.currentThread().getName() + strings[37]);
			krb5.out(Krb5Debug.CRYPTO, DES3 + strings[38]);
			krb5.out(Krb5Debug.CRYPTO, dk);
		}
		return dk;
	}

	/**
	 * Turns each 7-byte chunk of the 21-byte seed into an 8-byte DES key: chunk n fills key bytes
	 * 8n to 8n+6, byte 8n+7 is built from their low bits, and DesKeyParity.fixParity is called on
	 * that block.
	 */
	private static final byte[] makeKey(byte[] seed)
	{
		if(seed == null)
		{
			I18NException.throwIllegalArgumentException(strings[9]);
		}
		if(seed.length != NFOLD_SIZE)
		{
			I18NException.throwIllegalArgumentException(strings[8], new Integer[]{Integer.valueOf(seed.length), Integer.valueOf(NFOLD_SIZE)});
		}
		byte[] key = new byte[KEY_SIZE];
		for(int n = 0; n < KEY_SIZE / BLOCK_SIZE; n++)
		{
			System.arraycopy(seed, n * 7, key, n * BLOCK_SIZE, 7);
			// Bit i+1 of the eighth byte takes the low bit of byte i; if only bytes 0 and 6 are
			// odd, the byte is (1<<1)|(1<<7) = 0x82.
			key[n * 8 + 7] = (byte) (((key[n * 8 + 0] & 255 & 1) << 1 | (key[n * 8 + 1] & 255 & 1) << 2 | (key[n * 8 + 2] & 255 & 1) << 3 | (key[n * 8 + 3] & 255 & 1) << 4 | (key[n * 8 + 4] & 255 & 1) << 5 | (key[n * 8 + 5] & 255 & 1) << 6 | (key[n * 8 + 6] & 255 & 1) << 7) & 255);
			DesKeyParity.fixParity(key, n * BLOCK_SIZE);
		}
		return key;
	}

	// XOR-decodes an obfuscated string with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] c = encoded.toCharArray();
		int k = 0;
		do
		{
			int mask;
			switch(k % 5)
			{
				case 0:
					mask = 12;
					break;
				case 1:
					mask = 118;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 51;
					break;
				default:
					mask = 28;
					break;
			}
			c[k] = (char) (c[k] ^ mask);
			k++;
		} while(k < c.length);
		// Interning makes equal decoded strings share one instance.
		return new String(c).intern();
	}

	/**
	 * Builds the 49-entry strings table, whose entries give the error messages, debug text and
	 * algorithm names used throughout, before any method runs.
	 */
	static
	{
		String[] encoded = new String[]{
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		String[] decodedStrings = new String[49];
		for(int n = 0; n < decodedStrings.length; n++)
		{
			decodedStrings[n] = decode(encoded[n]);
		}
		strings = decodedStrings;
		KERBEROS = new byte[]{};
		// ZERO_IV is one DES block of zeros, used wherever a null IV is given.
		ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
		DES3 = decode("");
	}
	private static final String[] strings;
}
