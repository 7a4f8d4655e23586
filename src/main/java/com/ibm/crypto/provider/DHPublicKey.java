/*
 * Represents a Diffie-Hellman public key built from the public value y, the group values p and g
 * and an optional length l, or parsed from a DER structure SEQUENCE { SEQUENCE { OID, SEQUENCE {
 * p, g [, l] } }, BIT STRING }. Both constructors fill key with y as a DER INTEGER. The numeric
 * constructor then calls getEncoded to build and cache the full encoding. The byte constructor
 * checks the structure, reads p, g and l, and sets y through parseKeyBits. encodedKey is the
 * shared cache, and callers only ever receive copies of it.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable
{
  static final long serialVersionUID = 2607870640963059136L;

  private BigInteger y;

  /**
   * y as a DER INTEGER. It is the content of the encoding's BIT STRING, and parseKeyBits reads y
   * back from it.
   */
  private byte[] key;

  /**
   * Cached full encoding, null until getEncoded builds it. The byte constructor instead stores a
   * copy of its input here.
   */
  private byte[] encodedKey;

  private BigInteger p;

  private BigInteger g;

  /**
   * Private-value length, where 0 means not given. A length of 0 is left out of the encoding, of
   * getParams and of toString.
   */
  private int l;

  private static final String[] strings;

  /**
   * Object identifier components that getEncoded writes into the algorithm identifier.
   */
  private int[] dhOid = { 1, 2, 840, 113549, 1, 3, 1 };
  /**
   * The first pass has k = -1 and takes the default branch, which fills slot 0. Passes with k = 0
   * to 12 fill slots 1 to 13, and k = 13 fills slot 14 and leaves the loop, so all 15 slots are
   * set.
   */
  static
  {
    // decodes the string table
    String[] table = new String[15]; int index = 0;
    String str = "";
    int i = -1;
    while (true) { int k = i;
      char[] chars = str.toCharArray();
      for (int n = 0; n < chars.length; n++) {
        int ch = chars[n];
        switch (n % 5) {
        case 0:
          ch ^= 33;
          break;
        case 1:
          ch ^= 29;
          break;
        case 2:
          ch ^= 51;
          break;
        case 3:
          ch ^= 123;
          break;
        default:
          ch ^= 83;
        }

        chars[n] = (char) ch;
      }

      String decoded = new String(chars).intern();
      switch (k)
      {
      case 0:
        table[index] = decoded; index = 2; i = 1; str = "";
        continue;
      case 1:
        table[index] = decoded; index = 3; i = 2; str = "";
        continue;
      case 2:
        table[index] = decoded; index = 4; i = 3; str = "";
        continue;
      case 3:
        table[index] = decoded; index = 5; i = 4; str = "";
        continue;
      case 4:
        table[index] = decoded; index = 6; i = 5; str = "";
        continue;
      case 5:
        table[index] = decoded; index = 7; i = 6; str = "";
        continue;
      case 6:
        table[index] = decoded; index = 8; i = 7; str = "";
        continue;
      case 7:
        table[index] = decoded; index = 9; i = 8; str = "";
        continue;
      case 8:
        table[index] = decoded; index = 10; i = 9; str = "";
        continue;
      case 9:
        table[index] = decoded; index = 11; i = 10; str = "";
        continue;
      case 10:
        table[index] = decoded; index = 12; i = 11; str = "";
        continue;
      case 11:
        table[index] = decoded; index = 13; i = 12; str = "";
        continue;
      case 12:
        table[index] = decoded; index = 14; i = 13; str = "";
        continue;
      case 13:
        table[index] = decoded;
        break;
      default:
        table[index] = decoded; index = 1; i = 0; str = "";
        continue;
      }
      break; }

    strings = table; }

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g)
    throws InvalidKeyException
  {
    // Passes a length of 0, so the key carries no l.
    this(y, p, g, 0);
  }

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l)
    throws InvalidKeyException
  {
    this.y = y;
    this.p = p;
    this.g = g;
    this.l = l;
    // key must be set before getEncoded runs below, because getEncoded places key in the BIT
    // STRING.
    try {
      DerValue keyValue = new DerValue(DerValue.tag_Integer, 
        this.y.toByteArray());
      this.key = keyValue.toByteArray();
    } catch (IOException e) {
      throw new InvalidKeyException(strings[14]);
    }
    // Builds and caches the encoding now, so later getEncoded calls only copy it.
    this.encodedKey = getEncoded();
  }

  public DHPublicKey(byte[] encoded)
    throws InvalidKeyException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(encoded);
    try
    {
      DerValue keyInfo = new DerValue(in);
      if (keyInfo.getTag() != DerValue.tag_Sequence)
        throw new InvalidKeyException(strings[6]);
      DerValue algId = keyInfo.getData().getDerValue();
      if (algId.getTag() != DerValue.tag_Sequence)
        throw new InvalidKeyException(strings[10]);
      DerInputStream algIdStream = algId.toDerInputStream();
      // Reads the OID only to move past it. Its value is not kept.
      algIdStream.getOID();
      // Parameters are required, so an algorithm identifier holding only the OID is rejected.
      if (algIdStream.available() == 0) {
        throw new InvalidKeyException(strings[11]);
      }

      DerValue params = algIdStream.getDerValue();
      // Tag 5 is ASN.1 NULL, which carries no p and g.
      if (params.getTag() == 5) {
        throw new InvalidKeyException(strings[8]);
      }
      if (params.getTag() != DerValue.tag_Sequence) {
        throw new InvalidKeyException(strings[7]);
      }
      // Rewinds the parameter contents so p is read from their start.
      params.getData().reset();
      this.p = params.getData().getInteger();
      this.g = params.getData().getInteger();
      // The optional third INTEGER is l. intValue keeps only the low 32 bits of a larger value.
      if (params.getData().available() != 0)
        this.l = params.getData().getInteger().intValue();
      if (params.getData().available() != 0) {
        throw new InvalidKeyException(strings[12]);
      }
      // The BIT STRING after the algorithm identifier holds y as a DER INTEGER, which parseKeyBits
      // decodes.
      this.key = keyInfo.getData().getBitString();
      parseKeyBits();
      if (keyInfo.getData().available() != 0)
        throw new InvalidKeyException(strings[9]);

      // Caches a copy, so getEncoded returns exactly the parsed bytes and later changes to the
      // caller's array have no effect.
      this.encodedKey = encoded.clone();
    }
    catch (IOException | NumberFormatException e)
    {
      throw new InvalidKeyException(strings[13], e);
    }
  }

  @Override
  public String getFormat()
  {
    return strings[4];
  }

  @Override
  public String getAlgorithm() {
    return strings[5];
  }

  @Override
  public synchronized byte[] getEncoded() {
    // The method is synchronized, so only one thread fills the cache at a time.
    if (this.encodedKey == null) {
      try {
        DerOutputStream algIdOut = new DerOutputStream();
        algIdOut.putOID(new ObjectIdentifier(this.dhOid));
        DerOutputStream paramsOut = new DerOutputStream();
        paramsOut.putInteger(this.p);
        paramsOut.putInteger(this.g);
        if (this.l != 0)
          paramsOut.putInteger(BigInteger.valueOf(this.l));
        algIdOut.putDerValue(new DerValue(DerValue.tag_Sequence, paramsOut.toByteArray()));
        DerOutputStream keyInfoOut = new DerOutputStream();
        // Produces SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g [, l] } }, BIT STRING key }.
        keyInfoOut.write(DerValue.tag_Sequence, algIdOut);
        keyInfoOut.putBitString(this.key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, keyInfoOut);
        this.encodedKey = out.toByteArray();
      } catch (IOException e) {
        // The cache stays null, so the next call tries again.
        return null;
      }
    }
    // A copy, so callers cannot change the cached bytes.
    return this.encodedKey.clone();
  }

  @Override
  public BigInteger getY() {
    return this.y;
  }

  @Override
  public DHParameterSpec getParams() {
    if (this.l != 0)
      return new DHParameterSpec(this.p, this.g, this.l);
    return new DHParameterSpec(this.p, this.g);
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(strings[0] + 
      this.y.toString() + strings[1] + this.p.toString() + 
      strings[2] + this.g.toString());
    if (this.l != 0) {
      buffer.append(strings[3] + this.l);
    }
    return buffer.toString();
  }

  private void parseKeyBits()
    throws InvalidKeyException
  {
    try {
      this.y = new DerInputStream(this.key).getInteger();
    }
    catch (IOException e) {
      throw new InvalidKeyException(e.toString());
    }
  }

  @Override
  public int hashCode() {
    // Covers y, p and g only. Keys that differ only in l hash alike.
    return Arrays.hashCode(new Object[] { this.y, this.p, this.g });
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Any DHPublicKey implementation may match. y, p and g are compared numerically, and l is
    // never compared.
    if (!(other instanceof javax.crypto.interfaces.DHPublicKey))
      return false;

    javax.crypto.interfaces.DHPublicKey otherKey = (javax.crypto.interfaces.DHPublicKey)other;
    DHParameterSpec otherParams = otherKey.getParams();
    if (this.y.compareTo(otherKey.getY()) != 0)
      return false;
    if (this.p.compareTo(otherParams.getP()) != 0)
      return false;
    if (this.g.compareTo(otherParams.getG()) != 0)
      return false;
    if (!(other instanceof DHPublicKey)) {
      // For other implementations, equal hash codes are also required. For this class, passing the
      // three checks is enough.
      return hashCode() == other.hashCode();
    }
    return true;
  }
}
