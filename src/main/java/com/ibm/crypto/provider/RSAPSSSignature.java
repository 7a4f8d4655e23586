/*
 * Implements an RSA-PSS signature engine for the Java security provider framework. A parameter
 * spec chosen at construction or through engineSetParameter fixes the message digest and MGF1
 * settings, and init for signing or verifying then derives the encoded-message sizes from the
 * key's modulus. Updates feed the shared message digest; engineSign hashes the data, builds the
 * PSS encoded message with a random salt and applies the private-key RSA operation. engineVerify
 * runs the public-key RSA operation, unpads, rebuilds the encoded message to its full length and
 * checks it in decodeSignature. The same digest object is reused both for the message hash and for
 * hashing the salted block, so the message hash must be taken first.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;

public class RSAPSSSignature extends SignatureSpi {
   /**
    * Table of 58 strings built once in the static initializer and used for algorithm names,
    * exception messages and hex digits.
    */
   private static final String[] strings;
   /**
    * Bit length of the key modulus, set by either init method; the constructor starts it at zero.
    */
   double modBits;
   /**
    * Byte length of the encoded message, ceil(emBits / 8); for a 2048-bit modulus emBits is 2047
    * and emLen is 256.
    */
   private int emLen;
   private double emBits;
   /**
    * Only one of signKey and verifyKey is set at a time: each init method assigns its own key and
    * sets the other to null.
    */
   private java.security.interfaces.RSAPrivateKey signKey;
   private java.security.interfaces.RSAPublicKey verifyKey;
   /**
    * Digest shared by engineUpdate, finishDigest, encodeSignature and decodeSignature; it is
    * replaced whenever new parameters are accepted.
    */
   private MessageDigest digest;
   /**
    * Rebuilt on every mgf1 call from the MGF1 parameters, or from the message digest name when
    * there are none.
    */
   private MessageDigest mgfDigest;
   private RSAPadding padding;
   protected java.security.SecureRandom random;
   /**
    * Current PSS parameters; they supply the salt length, the digest names and the MGF algorithm
    * used when encoding and decoding.
    */
   PSSParameterSpec sigParams;
   /**
    * Marks that no data has been fed to the digest since the last reset or finish; engineUpdate
    * clears it and resetDigest, finishDigest and engineSetParameter set it.
    */
   private boolean digestEmpty;
   /**
    * Maps a digest name to a byte length; both init methods look up the current digest here and
    * pass the value to checkKeySize as the hash length.
    */
   private static final Hashtable<String, Integer> digestSaltLengths;

   /**
    * A rejected spec surfaces as an unchecked ProviderException, so building the engine with
    * unusable parameters fails at construction.
    */
   RSAPSSSignature(PSSParameterSpec spec) {
      this.modBits = 0.0D;
      this.sigParams = PSSParameterSpec.DEFAULT;

      try {
         this.engineSetParameter(spec);
      } catch (InvalidAlgorithmParameterException e) {
         throw new ProviderException(e);
      }
   }

   /**
    * Defaults to an MGF1-with-SHA-1 mask, a 20-byte salt and a trailer field of 1, with the digest
    * and MGF names taken from the string table.
    */
   public RSAPSSSignature() {
      this(new PSSParameterSpec(strings[3], strings[2], MGF1ParameterSpec.SHA1, 20, 1));
   }

   @Override
   protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      if (this.sigParams != null) {
         // A digest name missing from digestSaltLengths is treated as a provider error rather than
         // a key error.
         Integer saltLength = digestSaltLengths.get(this.sigParams.getDigestAlgorithm());
         if (saltLength == null) {
            throw new ProviderException(strings[1] + this.sigParams.getDigestAlgorithm());
         }

         // Runs on the key as passed in, before conversion, so an undersized key is rejected
         // before any state changes.
         checkKeySize((RSAKey)key, saltLength, this.sigParams.getSaltLength());
      }

      // State is assigned only after both checks pass, so a rejected key leaves the previous
      // signing or verifying state untouched.
      java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey)RSAKeyFactory.toRSAKey(key);
      this.signKey = null;
      this.verifyKey = rsaKey;
      this.random = JCAUtil.getSecureRandom();
      // Example: a 3072-bit modulus gives emBits 3071 and emLen ceil(3071 / 8) = 384.
      this.modBits = (double)rsaKey.getModulus().bitLength();
      this.emBits = this.modBits - 1.0D;
      this.emLen = (int)Math.ceil(this.emBits / 8.0D);
      this.initPadding(rsaKey, this.random);
   }

   @Override
   protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      // Keeps the generated random in the field as well, because the two-argument overload stores
      // whatever it receives.
      this.random = JCAUtil.getSecureRandom();
      this.engineInitSign(key, this.random);
   }

   @Override
   protected void engineInitSign(PrivateKey key, java.security.SecureRandom random) throws InvalidKeyException {
      // Same digest lookup and size check as engineInitVerify, so both directions reject the same
      // undersized keys.
      if (this.sigParams != null) {
         Integer saltLength = digestSaltLengths.get(this.sigParams.getDigestAlgorithm());
         if (saltLength == null) {
            throw new ProviderException(strings[5] + this.sigParams.getDigestAlgorithm());
         }

         checkKeySize((RSAKey)key, saltLength, this.sigParams.getSaltLength());
      }

      java.security.interfaces.RSAPrivateKey rsaKey = (java.security.interfaces.RSAPrivateKey)RSAKeyFactory.toRSAKey(key);
      this.modBits = (double)rsaKey.getModulus().bitLength();
      this.emBits = this.modBits - 1.0D;
      this.emLen = (int)Math.ceil(this.emBits / 8.0D);
      // Clearing verifyKey keeps an engine switched from verifying to signing from holding keys
      // for both directions.
      this.signKey = rsaKey;
      this.verifyKey = null;
      this.random = random;
      this.initPadding(rsaKey, random);
   }

   /**
    * The padding object is sized from the key's byte length; a failure to build it is reported as
    * an InvalidKeyException carrying the same message.
    */
   private void initPadding(RSAKey key, java.security.SecureRandom random) throws InvalidKeyException {
      int byteLength = RSACore.getByteLength(key);

      try {
         this.padding = RSAPadding.getInstance(5, byteLength, random);
      } catch (InvalidAlgorithmParameterException e) {
         throw new InvalidKeyException(e.getMessage());
      }

      // Resetting here drops any data fed before this init, so every sign or verify starts from an
      // empty digest.
      this.resetDigest();
   }

   private void resetDigest() {
      this.digest.reset();
      this.digestEmpty = true;
   }

   /**
    * MessageDigest.digest also resets the digest, so after this call it is ready for the next
    * message or for reuse inside encodeSignature.
    */
   private byte[] finishDigest() {
      this.digestEmpty = true;
      return this.digest.digest();
   }

   @Override
   protected void engineUpdate(byte b) throws SignatureException {
      this.digest.update(b);
      this.digestEmpty = false;
   }

   @Override
   protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
      this.digest.update(data, offset, length);
      this.digestEmpty = false;
   }

   @Override
   protected void engineUpdate(ByteBuffer buffer) {
      this.digest.update(buffer);
      this.digestEmpty = false;
   }

   @Override
   protected byte[] engineSign() throws SignatureException {
      // The message hash must be taken before encodeSignature, which resets and reuses the same
      // digest to hash the salted block.
      byte[] mHash = this.finishDigest();

      try {
         byte[] encoded = this.encodeSignature(mHash);
         // Any GeneralSecurityException from encoding or the RSA step is wrapped as a
         // SignatureException with the original as cause.
         return RSACore.rsa(encoded, this.signKey);
      } catch (GeneralSecurityException e) {
         throw new SignatureException(strings[12], e);
      }
   }

   @Override
   protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      // A signature whose length differs from the key's byte length is rejected with an exception
      // rather than a false result.
      if (sigBytes.length != RSACore.getByteLength(this.verifyKey)) {
         throw new SignatureException(strings[56] + sigBytes.length + strings[57] + RSACore.getByteLength(this.verifyKey));
      } else {
         // Rounds the modulus bit length up to whole bytes, for example (2048 + 7) / 8 = 256.
         int expectedLength = (int)(this.modBits + 7.0D) / 8;
         if (sigBytes.length != expectedLength) {
            throw new SignatureException(strings[55] + sigBytes.length + strings[53] + RSACore.getByteLength(this.verifyKey));
         } else {
            // The digest is finished only after the length checks pass, so a rejected length
            // leaves the fed data in the digest.
            byte[] mHash = this.finishDigest();

            try {
               byte[] decrypted = RSACore.rsa(sigBytes, this.verifyKey);
               // The unpadded block may come back shorter than emLen when it has leading zero
               // bytes.
               byte[] encoded = this.padding.unpad(decrypted);
               if (encoded.length > this.emLen) {
                  return false;
               }

               // Left-pads with zero bytes so decodeSignature always sees exactly emLen bytes; for
               // example 255 bytes become 256 with a zero at index 0.
               if (encoded.length < this.emLen) {
                  byte[] padded = new byte[this.emLen];
                  System.arraycopy(encoded, 0, padded, this.emLen - encoded.length, encoded.length);
                  encoded = padded;
               }

               return this.decodeSignature(encoded, mHash);
            } catch (BadPaddingException e) {
               return false;
            } catch (InvalidKeyException e) {
               return false;
            } catch (InvalidAlgorithmParameterException e) {
               return false;
            } catch (IOException e) {
               throw new SignatureException(strings[54], e);
            }
         }
      }
   }

   /**
    * Builds the PSS encoded message laid out as maskedDB, then H, then one trailer byte.
    */
   public byte[] encodeSignature(byte[] mHash) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
      // Needs room for the hash, the salt, the 0x01 separator and the trailer byte; for a 256-byte
      // emLen with a 32-byte hash and a 32-byte salt, 66 bytes are needed.
      if (this.emLen < mHash.length + this.sigParams.getSaltLength() + 2) {
         throw new SecurityException(strings[46]);
      } else {
         byte[] salt = new byte[this.sigParams.getSaltLength()];
         // A fresh salt per signature means signing the same data twice gives different encoded
         // messages.
         this.random.nextBytes(salt);
         byte[] prefix = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
         // M' is eight zero bytes, then the message hash, then the salt; the new array is already
         // zero-filled, so the prefix itself needs no copy.
         byte[] mPrime = new byte[8 + mHash.length + salt.length];
         System.arraycopy(mHash, 0, mPrime, prefix.length, mHash.length);
         System.arraycopy(salt, 0, mPrime, prefix.length + mHash.length, salt.length);
         // Reset first because this digest may still hold state, then H is the hash of M'.
         this.digest.reset();
         this.digest.update(mPrime);
         byte[] hash = this.digest.digest();
         // Length of the zero padding string; with emLen 256, a 32-byte hash and a 32-byte salt
         // this is 256 - 32 - 32 - 2 = 190.
         int padLength = this.emLen - hash.length - salt.length - 2;
         byte[] ps = new byte[padLength];

         for(int i = 0; i < padLength; ++i) {
            ps[i] = 0;
         }

         // DB has the zero padding, the 0x01 byte and the salt, emLen - hLen - 1 bytes in all; 190
         // + 1 + 32 = 223 in the example.
         byte[] db = new byte[this.emLen - hash.length - 1];
         if (padLength > 0) {
            System.arraycopy(ps, 0, db, 0, ps.length);
         }

         int saltOffset = padLength;
         db[saltOffset++] = 1;
         System.arraycopy(salt, 0, db, saltOffset, salt.length);
         // The mask covers DB exactly, so XORing byte by byte over dbMask.length fills all of
         // maskedDb.
         byte[] dbMask = this.mgf1(hash, padLength + 1 + salt.length);
         byte[] maskedDb = new byte[padLength + 1 + salt.length];
         int pos = 0;

         for(int i = 0; i < dbMask.length; ++i) {
            maskedDb[pos] = (byte)(dbMask[i] ^ db[pos++]);
         }

         // Clears the high bits of the first byte that lie above emBits; a 2048-bit key gives 8 *
         // 256 - 2047 = 1, so the byte is ANDed with 0x7F.
         int clearBits = 8 * this.emLen - (int)this.emBits;
         if (clearBits > 0) {
            maskedDb[0] &= (byte)(255 >>> clearBits);
         }

         byte[] em = new byte[this.emLen];
         System.arraycopy(maskedDb, 0, em, 0, maskedDb.length);
         System.arraycopy(hash, 0, em, maskedDb.length, hash.length);
         // The trailer byte -68 is 0xBC, which decodeSignature checks as the unsigned value 188.
         em[maskedDb.length + hash.length] = -68;
         return em;
      }
   }

   /**
    * Reverses encodeSignature: splits the encoded message, unmasks DB, checks the padding and
    * separator, then recomputes H from the message hash and the recovered salt.
    */
   public boolean decodeSignature(byte[] em, byte[] mHash) throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
      if (this.emLen < mHash.length + 2 + this.sigParams.getSaltLength()) {
         throw new SecurityException(strings[11]);
      } else {
         // The last byte must be the 0xBC trailer; anything else raises BadPaddingException, which
         // engineVerify turns into a false result.
         byte trailer = em[this.emLen - 1];
         if ((trailer & 255) != 188) {
            throw new BadPaddingException(strings[10]);
         } else {
            // maskedDB is the first emLen - hLen - 1 bytes and H is the hLen bytes before the
            // trailer, using the length of mHash as hLen.
            byte[] maskedDb = Arrays.copyOfRange(em, 0, this.emLen - mHash.length - 1);
            byte[] hash = Arrays.copyOfRange(em, maskedDb.length, this.emLen - 1);
            // topBits counts the bits of the first byte that lie within emBits; with one clear bit
            // it is 7, and the mask (byte)(255 << 7) is 0x80, which must be zero in maskedDB.
            int topBits = 8 - (8 * this.emLen - (int)this.emBits);
            if (topBits > 0) {
               byte topMask = (byte)(255 << topBits);
               if ((maskedDb[0] & topMask) != 0) {
                  throw new SignatureException(strings[8]);
               }
            }

            // Regenerates the same mask that signing used, since it depends only on H and the DB
            // length.
            byte[] dbMask = this.mgf1(hash, this.emLen - hash.length - 1);
            byte[] db = new byte[dbMask.length];
            int pos = 0;

            for(int i = 0; i < dbMask.length; ++i) {
               db[pos] = (byte)(dbMask[i] ^ maskedDb[pos]);
               ++pos;
            }

            // The high bits are cleared again after unmasking so they cannot affect the
            // zero-padding check.
            int clearBits = 8 * this.emLen - (int)this.emBits;
            if (clearBits > 0) {
               db[0] &= (byte)(255 >>> clearBits);
            }

            // The salt length comes from the parameters, not the signature, so a signature made
            // with a different salt length fails the separator or padding checks.
            int padLength = this.emLen - hash.length - this.sigParams.getSaltLength() - 2;
            if (padLength > 0) {
               for(int i = 0; i < padLength; ++i) {
                  if (db[i] != 0) {
                     throw new BadPaddingException(strings[7]);
                  }
               }
            }

            // The byte right after the zero padding must be the 0x01 separator.
            if (db[padLength] != 1) {
               throw new BadPaddingException(strings[9]);
            } else {
               // The salt is everything after the separator to the end of DB.
               byte[] salt = Arrays.copyOfRange(db, padLength + 1, db.length);
               byte[] prefix = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
               byte[] mPrime = new byte[8 + mHash.length + salt.length];
               System.arraycopy(prefix, 0, mPrime, 0, prefix.length);
               System.arraycopy(mHash, 0, mPrime, prefix.length, mHash.length);
               System.arraycopy(salt, 0, mPrime, prefix.length + mHash.length, salt.length);
               this.digest.reset();
               this.digest.update(mPrime);
               byte[] computed = this.digest.digest();
               // Compares the stored H with the recomputed one using MessageDigest.isEqual, which
               // checks every byte.
               return MessageDigest.isEqual(hash, computed);
            }
         }
      }
   }

   @Override
   @Deprecated
   protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
      // The string-keyed parameter methods are not supported; parameters go only through
      // AlgorithmParameterSpec.
      throw new UnsupportedOperationException(strings[52]);
   }

   @Override
   @Deprecated
   protected Object engineGetParameter(String param) throws InvalidParameterException {
      throw new UnsupportedOperationException(strings[4]);
   }

   @Override
   protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
      // Only PSSParameterSpec is accepted; a null spec also fails this instanceof test.
      if (!(spec instanceof PSSParameterSpec)) {
         throw new InvalidAlgorithmParameterException();
      } else {
         PSSParameterSpec params = (PSSParameterSpec)spec;
         String digestAlgorithm = params.getDigestAlgorithm();
         AlgorithmParameterSpec mgfParams = params.getMGFParameters();
         // The name pairing is checked only when both digest names are present and the MGF
         // parameters are MGF1ParameterSpec; otherwise no pairing is enforced here.
         if (digestAlgorithm != null && mgfParams != null && mgfParams instanceof MGF1ParameterSpec) {
            String mgfDigestAlgorithm = ((MGF1ParameterSpec)mgfParams).getDigestAlgorithm();
            if (mgfDigestAlgorithm != null) {
               // Each group of message digest names only accepts its own group of MGF1 digest names.
               boolean mismatch = true;

               if (digestAlgorithm.equalsIgnoreCase(strings[21])
                     || digestAlgorithm.equalsIgnoreCase(strings[24])
                     || digestAlgorithm.equalsIgnoreCase(strings[27])) {
                  if (mgfDigestAlgorithm.equalsIgnoreCase(strings[16])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[25])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[14])) {
                     mismatch = false;
                  }
               } else if (digestAlgorithm.equalsIgnoreCase(strings[28])
                     || digestAlgorithm.equalsIgnoreCase(strings[31])) {
                  if (mgfDigestAlgorithm.equalsIgnoreCase(strings[40])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[37])) {
                     mismatch = false;
                  }
               } else if (digestAlgorithm.equalsIgnoreCase(strings[34])
                     || digestAlgorithm.equalsIgnoreCase(strings[15])
                     || digestAlgorithm.equalsIgnoreCase(strings[17])) {
                  if (mgfDigestAlgorithm.equalsIgnoreCase(strings[20])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[38])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[29])) {
                     mismatch = false;
                  }
               } else if (digestAlgorithm.equalsIgnoreCase(strings[19])
                     || digestAlgorithm.equalsIgnoreCase(strings[41])
                     || digestAlgorithm.equalsIgnoreCase(strings[35])) {
                  if (mgfDigestAlgorithm.equalsIgnoreCase(strings[32])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[13])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[39])) {
                     mismatch = false;
                  }
               } else if (digestAlgorithm.equalsIgnoreCase(strings[33])
                     || digestAlgorithm.equalsIgnoreCase(strings[26])
                     || digestAlgorithm.equalsIgnoreCase(strings[23])) {
                  if (mgfDigestAlgorithm.equalsIgnoreCase(strings[18])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[22])
                        || mgfDigestAlgorithm.equalsIgnoreCase(strings[36])) {
                     mismatch = false;
                  }
               }

               // A message digest name outside every group also leaves mismatch true, so it is
               // rejected whenever an MGF1 digest name is given.
               if (mismatch) {
                  throw new InvalidAlgorithmParameterException(strings[30]);
               }
            }
         }

         try {
            // Parameters are stored only after the digest instance is obtained, so a failure
            // leaves both digest and sigParams unchanged.
            this.digest = MessageDigest.getInstance(digestAlgorithm);
         } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException(e);
         }

         this.sigParams = params;
         this.digestEmpty = true;
      }
   }

   /**
    * Expands the seed into maskLength bytes by hashing the seed with a 4-byte counter and joining
    * the hash blocks.
    */
   private byte[] mgf1(byte[] seed, int maskLength) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
      String digestAlgorithm = this.sigParams.getDigestAlgorithm();
      String mgfAlgorithm = this.sigParams.getMGFAlgorithm();

      // Only the MGF algorithm name in strings[45] is accepted; any other name throws with that
      // name in the message.
      if (!mgfAlgorithm.equalsIgnoreCase(strings[45])) {
         throw new InvalidAlgorithmParameterException(strings[44] + mgfAlgorithm);
      }

      String mgfDigestAlgorithm = null;
      // Without MGF parameters the mask uses the same digest algorithm as the message hash.
      if (null == this.sigParams.getMGFParameters()) {
         mgfDigestAlgorithm = digestAlgorithm;
      } else {
         mgfDigestAlgorithm = ((MGF1ParameterSpec)this.sigParams.getMGFParameters()).getDigestAlgorithm();
      }

      try {
         this.mgfDigest = MessageDigest.getInstance(mgfDigestAlgorithm);
      } catch (NoSuchAlgorithmException e) {
         throw new InvalidKeyException(strings[43] + digestAlgorithm + strings[42], e);
      }

      byte[] mask = new byte[maskLength];
      int hashLength = this.mgfDigest.getDigestLength();

      // Ceiling division; a 223-byte mask with a 32-byte hash gives 6 full blocks plus a
      // remainder, so 7 blocks.
      int blocks = maskLength / hashLength;
      if (maskLength % hashLength > 0) {
         ++blocks;
      }

      byte[] counter = new byte[4];
      byte[] block = new byte[hashLength];

      for(int i = 0; i < blocks; ++i) {
         // Writes the counter as four big-endian bytes, so block 1 appends 00 00 00 01 to the
         // seed.
         counter[0] = (byte)(i >>> 24);
         counter[1] = (byte)(i >>> 16);
         counter[2] = (byte)(i >>> 8);
         counter[3] = (byte)i;
         this.mgfDigest.update(seed, 0, seed.length);
         this.mgfDigest.update(counter);

         try {
            this.mgfDigest.digest(block, 0, block.length);
         } catch (DigestException e) {
            throw new BadPaddingException(e.toString());
         }

         // Stops at maskLength, so the last block is cut short; in the 223-byte example it
         // contributes only 31 bytes.
         for(int j = 0; j < block.length && i * hashLength + j < maskLength; ++j) {
            mask[i * hashLength + j] = block[j];
         }
      }

      return mask;
   }

   @Override
   protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
      // With no parameters set, no AlgorithmParameters object is returned.
      if (this.sigParams == null) {
         return null;
      } else {
         AlgorithmParameters params = null;

         try {
            // Looks up the parameters object by an algorithm name and a provider name from the
            // string table; a missing algorithm or provider becomes a RuntimeException.
            params = AlgorithmParameters.getInstance(strings[51], strings[50]);
         } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(strings[49] + e.getMessage());
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[48]);
         }

         try {
            params.init(this.sigParams);
            return params;
         } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
            throw new RuntimeException(strings[47] + e.getMessage());
         }
      }
   }

   /**
    * Writes two characters per byte, high nibble first, indexing the digits string strings[6] with
    * values 0 to 15.
    */
   String toHex(byte[] data) {
      String digits = strings[6];
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < data.length; ++i) {
         int value = data[i] & 255;
         buffer.append(digits.charAt(value >> 4));
         buffer.append(digits.charAt(value & 15));
      }

      return buffer.toString();
   }

   /**
    * A null key skips the check; otherwise the key must have at least hashLength + saltLength + 2
    * bytes.
    */
   private static void checkKeySize(RSAKey key, int hashLength, int saltLength) throws InvalidKeyException {
      if (key != null) {
         // Whole bytes of the modulus, rounded down; a 1023-bit modulus counts as 127 bytes.
         int keyBytes = getModulusBits(key) >> 3;
         // addExact throws ArithmeticException on int overflow instead of wrapping to a small,
         // passing minimum; for a 512-bit key (64 bytes), 32 + 32 + 2 = 66 fails.
         int minBytes = Math.addExact(Math.addExact(hashLength, saltLength), 2);
         if (keyBytes < minBytes) {
            throw new InvalidKeyException(strings[0] + minBytes);
         }
      }
   }

   /**
    * Returns -1 for a null key, which checkKeySize never passes because it tests for null first.
    */
   private static int getModulusBits(RSAKey key) {
      return null != key ? key.getModulus().bitLength() : -1;
   }

   /**
    * XORs each character with one of five keys chosen by its position modulo 5, then interns the
    * result.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 83;
               break;
            case 1:
               key = 1;
               break;
            case 2:
               key = 121;
               break;
            case 3:
               key = 60;
               break;
            default:
               key = 107;
               break;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }

   static {
      // Fills the shared string table once at class load, before any constructor can read it.
      String[] table = new String[58];
      table[0] = decode("");
      table[1] = decode("");
      table[2] = decode("");
      table[3] = decode("");
      table[4] = decode("");
      table[5] = decode("");
      table[6] = decode("");
      table[7] = decode("");
      table[8] = decode("");
      table[9] = decode("");
      table[10] = decode("");
      table[11] = decode("");
      table[12] = decode("");
      table[13] = decode("");
      table[14] = decode("");
      table[15] = decode("");
      table[16] = decode("");
      table[17] = decode("");
      table[18] = decode("");
      table[19] = decode("");
      table[20] = decode("");
      table[21] = decode("");
      table[22] = decode("");
      table[23] = decode("");
      table[24] = decode("");
      table[25] = decode("");
      table[26] = decode("");
      table[27] = decode("");
      table[28] = decode("");
      table[29] = decode("");
      table[30] = decode("");
      table[31] = decode("");
      table[32] = decode("");
      table[33] = decode("");
      table[34] = decode("");
      table[35] = decode("");
      table[36] = decode("");
      table[37] = decode("");
      table[38] = decode("");
      table[39] = decode("");
      table[40] = decode("");
      table[41] = decode("");
      table[42] = decode("");
      table[43] = decode("");
      table[44] = decode("");
      table[45] = decode("");
      table[46] = decode("");
      table[47] = decode("");
      table[48] = decode("");
      table[49] = decode("");
      table[50] = decode("");
      table[51] = decode("");
      table[52] = decode("");
      table[53] = decode("");
      table[54] = decode("");
      table[55] = decode("");
      table[56] = decode("");
      table[57] = decode("");
      strings = table;

      // Digest names that share a length map to the same value; the lengths used are 16, 20, 28,
      // 32, 48 and 64.
      digestSaltLengths = new Hashtable<>();
      digestSaltLengths.put(decode(""), 20);
      digestSaltLengths.put(decode(""), 20);
      digestSaltLengths.put(decode(""), 20);
      digestSaltLengths.put(decode(""), 28);
      digestSaltLengths.put(decode(""), 28);
      digestSaltLengths.put(decode(""), 32);
      digestSaltLengths.put(decode(""), 32);
      digestSaltLengths.put(decode(""), 48);
      digestSaltLengths.put(decode(""), 48);
      digestSaltLengths.put(decode(""), 64);
      digestSaltLengths.put(decode(""), 64);
      digestSaltLengths.put(decode(""), 16);
      digestSaltLengths.put(decode(""), 28);
      digestSaltLengths.put(decode(""), 28);
      digestSaltLengths.put(decode(""), 32);
      digestSaltLengths.put(decode(""), 32);
   }
}
