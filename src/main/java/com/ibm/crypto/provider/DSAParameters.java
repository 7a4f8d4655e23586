/*
 * Holds DSA domain parameters p, q and g for the AlgorithmParameters API. They are set either from
 * a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs, and handed back as a fresh spec or
 * re-encoded in that same SEQUENCE form. Format names passed to the init and encode methods are
 * ignored. The fields stay null until one of the engineInit methods runs, and engineGetEncoded and
 * engineToString depend on them.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi
{
  protected BigInteger prime;
  protected BigInteger subprime;
  protected BigInteger generator;
  private static final String[] strings;

  /**
   * Same fill order as a 10-slot table: the default branch sets slot 0, k = 0 to 7 set slots 1 to
   * 8, and k = 8 sets slot 9 and stops.
   */
  static
  {
    // decodes the string table
    String[] table = new String[10]; int index = 0;
    String str = "";
    int i = -1;
    while (true) { int k = i;
      char[] chars = str.toCharArray();
      for (int n = 0; n < chars.length; n++) {
        int ch = chars[n];
        switch (n % 5) {
        case 0:
          ch ^= 121;
          break;
        case 1:
          ch ^= 33;
          break;
        case 2:
          ch ^= 32;
          break;
        case 3:
          ch ^= 67;
          break;
        default:
          ch ^= 95;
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
        table[index] = decoded;
        break;
      default:
        table[index] = decoded; index = 1; i = 0; str = "";
        continue;
      }
      break; }

    strings = table; }

  @Override
  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    // Only a DSAParameterSpec, or a subclass of it, is accepted.
    if (!(spec instanceof DSAParameterSpec))
      throw new InvalidParameterSpecException(strings[0]);
    this.prime = ((DSAParameterSpec)spec).getP();
    this.subprime = ((DSAParameterSpec)spec).getQ();
    this.generator = ((DSAParameterSpec)spec).getG();
  }

  @Override
  protected void engineInit(byte[] encoded) throws IOException {
    DerValue value = new DerValue(encoded);
    if (value.getTag() != DerValue.tag_Sequence) {
      throw new IOException(strings[9]);
    }
    // Rewinds the contents so the three INTEGERs are read from the start, in the order p, q, g.
    value.getData().reset();
    this.prime = value.getData().getInteger();
    this.subprime = value.getData().getInteger();
    this.generator = value.getData().getInteger();
    // Bytes left after g are rejected, and the message includes how many remain.
    if (value.getData().available() != 0) {
      throw new IOException(strings[7] + 
        value.getData().available() + strings[8]);
    }
  }

  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    // The format is ignored, and the bytes are always parsed as DER.
    engineInit(encoded);
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
    throws InvalidParameterSpecException
  {
    try
    {
      // specClass must be the named class or a subtype of it. If the named class cannot be loaded,
      // an InvalidParameterSpecException carrying the loader's message is thrown.
      if (!Class.forName(strings[6]).isAssignableFrom(specClass))
        throw new InvalidParameterSpecException(strings[5]);
    }
    catch (ClassNotFoundException e) {
      throw new InvalidParameterSpecException(strings[4] + e.getMessage());
    }

    // Builds a new spec from the current fields on each call.
    return specClass.cast(new DSAParameterSpec(this.prime, this.subprime, this.generator));
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream bytes = new DerOutputStream();

    // Encodes in the same order engineInit(byte[]) reads, so its output can be parsed back.
    bytes.putInteger(this.prime);
    bytes.putInteger(this.subprime);
    bytes.putInteger(this.generator);

    out.write(DerValue.tag_Sequence, bytes);

    return out.toByteArray();
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString()
  {
    String str = strings[1];
    // Joins the labels with p, q and g in decimal and ends with a newline.
    return str + this.prime.toString() + strings[2] + this.subprime.toString() + strings[3] + this.generator.toString() + "\n";
  }
}
