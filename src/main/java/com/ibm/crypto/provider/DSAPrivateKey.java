/*
 * DSA private key x kept in the PKCS#8 PrivateKeyInfo form of its superclass. The numeric
 * constructor sets algid to an AlgIdDSA of p, q and g, sets key to x as a DER INTEGER, and calls
 * encode. The byte constructor hands the bytes to decode. parseKeyBits turns key back into x.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

final class DSAPrivateKey extends PrivateKeyInfo
  implements java.security.interfaces.DSAPrivateKey, Serializable
{
  static final long serialVersionUID = 6681063074876594473L;
  private BigInteger x;

  public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
    throws InvalidKeyException
  {
    this.x = x;
    this.algid = new AlgIdDSA(p, q, g);
    try
    {
      DerValue keyValue = new DerValue(DerValue.tag_Integer, 
        x.toByteArray());
      this.key = keyValue.toByteArray();
      encode();
    } catch (IOException e) {
      // Concatenating with "" turns a null message into the text "null".
      throw new InvalidKeyException("" + e.getMessage());
    }
  }

  public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      decode(encoded);
    } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  public DSAParams getParams()
  {
    try
    {
      // An algid that already implements DSAParams is returned directly. Otherwise its
      // AlgorithmParameters are converted to a spec. null is returned when there are none or the
      // conversion fails.
      if ((this.algid instanceof DSAParams))
        return (DSAParams)this.algid;

      AlgorithmParameters algParameters = this.algid.getAlgParameters();
      if (algParameters == null)
      {
        return null;
      }
      return algParameters.getParameterSpec(DSAParameterSpec.class);
    }
    catch (InvalidParameterSpecException e) {
    }
    return null;
  }

  @Override
  public BigInteger getX()
  {
    return this.x;
  }
  protected void parseKeyBits()
    throws IOException
  {
    DerInputStream in = new DerInputStream(this.key);
    try {
      this.x = in.getInteger();
    }
    catch (IOException e) {
      // Rethrows as a new IOException that carries only the message.
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public void destroy() throws DestroyFailedException {
  }

  @Override
  public boolean isDestroyed() { return false; }
}
