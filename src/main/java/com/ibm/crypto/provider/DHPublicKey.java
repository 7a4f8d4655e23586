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

  private byte[] key;

  private byte[] encodedKey;

  private BigInteger p;

  private BigInteger g;

  private int l;

  private static final String[] es;

  private int[] DH_data = { 1, 2, 840, 113549, 1, 3, 1 };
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

    es = table; }

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g)
    throws InvalidKeyException
  {
    this(y, p, g, 0);
  }

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l)
    throws InvalidKeyException
  {
    this.y = y;
    this.p = p;
    this.g = g;
    this.l = l;
    try {
      DerValue keyValue = new DerValue((byte) 2, 
        this.y.toByteArray());
      this.key = keyValue.toByteArray(); } catch (IOException e) {
      throw new InvalidKeyException(es[14]);
    }
    this.encodedKey = getEncoded();
  }

  public DHPublicKey(byte[] encoded)
    throws InvalidKeyException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(encoded);
    try
    {
      DerValue keyInfo = new DerValue(in);
      try { if (keyInfo.getTag() != 48)
          throw new InvalidKeyException(es[6]);
      }
      catch (IOException e) {
        throw e;
      }
      DerValue algId = keyInfo.getData().getDerValue();
      try { if (algId.getTag() != 48)
          throw new InvalidKeyException(es[10]);
      }
      catch (IOException e) {
        throw e;
      }
      DerInputStream algIdStream = algId.toDerInputStream();
      algIdStream.getOID();
      try {
        if (algIdStream.available() == 0) {
          throw new InvalidKeyException(es[11]);
        }
      } catch (IOException e) {
        throw e;
      }

      DerValue params = algIdStream.getDerValue();
      try
      {
        if (params.getTag() == 5) {
          throw new InvalidKeyException(es[8]);
        }
      } catch (IOException e) {
        throw e;
      }
      try {
        if (params.getTag() != 48) {
          throw new InvalidKeyException(es[7]);
        }
      } catch (IOException e) {
        throw e;
      }
      try
      {
        params.getData().reset();
        this.p = params.getData().getInteger();
        this.g = params.getData().getInteger();
        if (params.getData().available() != 0)
          this.l = params.getData().getInteger().intValue();
      }
      catch (IOException e) {
        throw e;
      }
      try
      {
        if (params.getData().available() != 0) {
          throw new InvalidKeyException(es[12]);
        }
      } catch (IOException e) {
        throw e;
      }
      try
      {
        this.key = keyInfo.getData().getBitString();
        parseKeyBits();
        if (keyInfo.getData().available() != 0)
          throw new InvalidKeyException(es[9]);
      } catch (IOException e) {
        throw e;
      }

      this.encodedKey = ((byte[])encoded.clone());
    }
    catch (IOException | NumberFormatException e)
    {
      throw new InvalidKeyException(es[13], e);
    }
  }

  @Override
  public String getFormat()
  {
    return es[4];
  }

  @Override
  public String getAlgorithm() {
    return es[5];
  }

  @Override
  public synchronized byte[] getEncoded() {
    if (this.encodedKey == null) {
      try {
        DerOutputStream algIdOut = new DerOutputStream();
        algIdOut.putOID(new ObjectIdentifier(this.DH_data));
        DerOutputStream paramsOut = new DerOutputStream();
        try {
          paramsOut.putInteger(this.p);
          paramsOut.putInteger(this.g);
          if (this.l != 0)
            paramsOut.putInteger(BigInteger.valueOf(this.l));
        } catch (IOException e) {
          throw e;
        }
        algIdOut.putDerValue(new DerValue((byte) 48, paramsOut.toByteArray()));
        DerOutputStream keyInfoOut = new DerOutputStream();
        keyInfoOut.write((byte) 48, algIdOut);
        keyInfoOut.putBitString(this.key);
        DerOutputStream out = new DerOutputStream();
        out.write((byte) 48, keyInfoOut);
        this.encodedKey = out.toByteArray();
      } catch (IOException e) {
        return null;
      }
    }
    return (byte[])this.encodedKey.clone();
  }

  @Override
  public BigInteger getY() {
    return this.y;
  }

  @Override
  public DHParameterSpec getParams() {
    try {
      if (this.l != 0)
        return new DHParameterSpec(this.p, this.g, this.l);
    }
    catch (NumberFormatException e) {
      throw e;
    }
    return new DHParameterSpec(this.p, this.g);
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(es[0] + 
      this.y.toString() + es[1] + this.p.toString() + 
      es[2] + this.g.toString());
    try {
      if (this.l != 0) {
        buffer.append(es[3] + this.l);
      }
    }
    catch (NumberFormatException e) {
      throw e;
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
    return Arrays.hashCode(new Object[] { this.y, this.p, this.g });
  }

  @Override
  public boolean equals(Object other) { try {
      if (this == other) { return true;
      }
      if (!(other instanceof javax.crypto.interfaces.DHPublicKey))
        return false;
    }
    catch (NumberFormatException e) {
      throw e;
    }

    javax.crypto.interfaces.DHPublicKey otherKey = (javax.crypto.interfaces.DHPublicKey)other;
    DHParameterSpec otherParams = otherKey.getParams();
    try {
      if (this.y.compareTo(otherKey.getY()) != 0)
        return false;
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if (this.p.compareTo(otherParams.getP()) != 0)
        return false;
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if (this.g.compareTo(otherParams.getG()) != 0)
        return false;
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    try
    {
      if (!(other instanceof DHPublicKey)) {
        return hashCode() == other.hashCode();
      }
      return true; } catch (NumberFormatException e) { throw e;
    }
  }
}
