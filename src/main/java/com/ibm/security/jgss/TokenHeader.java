package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader
{

  private static final byte GSS_ZERO_TAG  = (byte) 0;

  private static final byte GSS_TOKEN_TAG = (byte) 0x60;

  private Oid mechanism                   = null;
  private byte[] mechToken                = null;
  private int mechTokenLen                = 0;
  private int encodedLength               = 0;
  private Debug debug                     = new Debug ();

  private static final String [] strings;

  static {
    String [] encoded = {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
    };
    strings = new String [encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings [i] = decode (encoded [i]);
    }
  }

  // Reverses the XOR masking applied to the message strings.
  private static String decode (String s)
  {
    char [] chars = s.toCharArray ();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 112;
          break;
        case 1:
          mask = 41;
          break;
        case 2:
          mask = 4;
          break;
        case 3:
          mask = 104;
          break;
        default:
          mask = 7;
          break;
      }
      chars [i] = (char) (chars [i] ^ mask);
    }
    return new String (chars).intern ();
  }

  /**
   * This constructor parses the GSS header from the given token bytes without
   * reading the mechToken.
   */
  public TokenHeader (byte [] token) throws GSSException
  {
    if (token == null) {
      I18NException.throwGSSException (GSSException.FAILURE,
                                       0, strings [12]);
    }

    parse (new ByteArrayInputStream (token), false);
  }

  /**
   * This constructor parses the GSS header from the given token bytes and
   * reads the mechToken as well if hasToken is set.
   */
  public TokenHeader (byte [] token, boolean hasToken) throws GSSException
  {
    if (token == null) {
      I18NException.throwGSSException (GSSException.FAILURE,
                                       0, strings [19]);
    }

    parse (new ByteArrayInputStream (token), hasToken);
  }

  /**
   * This constructor creates a GSS header from the data in an input stream
   * without reading the mechToken.
   * 
   * @param inStream
   *          An input byte stream that contains an ASN.1 encoded GSS header
   */
  public TokenHeader (InputStream inStream) throws GSSException
  {
    parse (inStream, false);
  }

  /**
   * This constructor creates a GSS header from the data in an input stream.
   * 
   * @param inStream
   *          An input byte stream that contains an ASN.1 encoded GSS header
   * @param readToken
   *          A boolean indicating that the mechToken is in the input stream and
   *          should be read and processed.
   */
  public TokenHeader (InputStream inStream, boolean readToken) throws GSSException
  {
    parse (inStream, readToken);
  }

  private void parse (InputStream inStream, boolean readToken) throws GSSException
  {
    // Read in the header from the input stream
    parseHeader (inStream);
    if (readToken) {
      // Read in the mechToken from the input stream
      readMechToken (inStream);
    }
  }

  /**
   * Creates a GSS header from an oid and a byte array for the mechToken.
   */

  public TokenHeader (Oid mechOid, byte [] mechToken) throws GSSException
  {
    mechanism = mechOid;
    this.mechToken = mechToken;
  }

  /**
   * asn1Encodes a GSS token into an output stream
   * 
   * @param outStream
   *          The output byte stream into which the GSS token is placed.
   **/
  public void asn1Encode (OutputStream outStream) throws GSSException
  {
    if (outStream == null) {
      I18NException.throwGSSException (GSSException.FAILURE,
                                       0, strings [14]);
    }

    byte [] tok = asn1Encode ();
    if (tok != null) {
      try {
        encodedLength = tok.length;
        outStream.write (tok);
        outStream.flush ();
      } catch (Exception ioex) {
        I18NException.throwGSSException (GSSException.FAILURE,
                                         0, strings [13], new String []{ioex
                                             .toString ()});
      }
    }

  }

  /**
   * asn1Encodes a GSS token into a byte array
   * 
   * @return A byte [] containing the GSS token
   **/
  public byte [] asn1Encode () throws GSSException
  {
    byte [] gssTokenByteArray = null;

    if (mechanism == null) {
      throw new GSSException (GSSException.FAILURE,
                              0, strings [7]);
    }

    if (mechToken == null) {
      throw new GSSException (GSSException.FAILURE,
                              0, strings [8]);
    }

    try {
      byte [] mechOidBytes = mechanism.getDER ();
      debug.out (Debug.OPTS_CAT_MARSHAL, strings [10]);
      debug.out (Debug.OPTS_CAT_MARSHAL, mechOidBytes);
      debug.out (Debug.OPTS_CAT_MARSHAL, strings [6]);
      debug.out (Debug.OPTS_CAT_MARSHAL, mechToken);

      byte [] tempBuf = new byte [mechToken.length + mechOidBytes.length];

      System.arraycopy (mechOidBytes, 0, tempBuf, 0, mechOidBytes.length);
      System.arraycopy (mechToken, 0, tempBuf, mechOidBytes.length,
                        mechToken.length);

      DerOutputStream derOutStream = new DerOutputStream ();

      derOutStream.write (DerValue.createTag (DerValue.TAG_APPLICATION,
                                              true,
                                              GSS_ZERO_TAG),
                                              tempBuf);

      gssTokenByteArray = derOutStream.toByteArray ();
      debug.out (Debug.OPTS_CAT_MARSHAL, strings [9]);
      debug.out (Debug.OPTS_CAT_MARSHAL, gssTokenByteArray);
      encodedLength = gssTokenByteArray.length;
    } catch (Exception e) {
      I18NException.throwGSSException (GSSException.FAILURE,
                                       0, strings [11], new String []{e
                                           .toString ()});
    }
    return gssTokenByteArray;
  }

  /**
   * Returns the Oid value represented by the header of this GSS token.
   * 
   * @return An Oid which is the mech Oid value read in to this header.
   **/
  public Oid getMechanism ()
  {
    return mechanism;
  }

  public int getMechTokenLen ()
  {
    return mechTokenLen;
  }

  public byte [] getMechToken ()
  {
    return mechToken;
  }

  /*
   * Computes the total length of the TokenHeader token assuming given length
   * for MechToken
   */
  static int computeHeaderLength (Oid mechanism,
                                  int tokenLen) throws GSSException
  {
    int len = tokenLen + mechanism.getDER ().length;
    // Add the size of the DER length field and one byte for the token tag
    return (len + derLengthFieldSize (len) + 1);
  }

  /*
   * Computes the number of bytes needed for the DER length field encoding the
   * given length.
   */
  private static int derLengthFieldSize (int dataLen)
  {
    // Short form: the length fits in the single length byte
    if (dataLen < 0x80) {
      return 1;
    } else if (dataLen < 0x100) { // if length fits in one byte
      return 2;
    } else if (dataLen < 0x10000) { // if length fits in 2 bytes
      return 3;
    } else if (dataLen < 0x1000000) { // if length fits in 3 bytes
      return 4;
    } else { // if length longer than 3 bytes
      return 5;
    }
  }

  // Parses the header of a GSS-API token: the token tag, the overall length
  // and the mechanism Oid. The remaining length is the mechToken length.
  private void parseHeader (InputStream in) throws GSSException
  {
    if (in == null) {
      I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                       0, strings [1]);
    }
    try {
      byte tag = (byte) in.read ();
      if (tag != GSS_TOKEN_TAG) {
        I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                         0, strings [4],
                                         new String []{Byte.toString (tag)});
      }
      int totalLen = readLength (in);
      debug.out (Debug.OPTS_CAT_UNMARSHAL, strings [3] + totalLen);
      DerValue derOid = new DerValue (in);
      byte [] oidBytes = derOid.toByteArray ();
      mechanism = new Oid (oidBytes);
      debug.out (Debug.OPTS_CAT_UNMARSHAL, strings [5] + mechanism);
      // mechTokenLen = (length following the token tag) - (length of the oid)
      mechTokenLen = totalLen - oidBytes.length;
      debug.out (Debug.OPTS_CAT_UNMARSHAL, strings [2] + mechTokenLen);
    } catch (GSSException e1) {
      throw e1;
    } catch (Exception e) {
      I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                       0, strings [0], new String []{e
                                           .toString ()});
    }

  }

  // mechTokenLen has been read from input stream in parseHeader. If the
  // readToken flag was set, this reads the mechanism token that follows.
  private void readMechToken (InputStream in) throws GSSException
  {

    int count = -1; // initialized to check that the read worked.

    if (mechTokenLen < 0) {
      I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                       0, strings [18],
                                       new Integer [] {Integer.valueOf (mechTokenLen),
                                           Integer.valueOf (count)});
    }

    // Get the body of the token. The buffer grows with the data actually read.
    int chunkSize = Math.min (mechTokenLen, 8192);
    ByteArrayOutputStream body = new ByteArrayOutputStream (chunkSize);
    byte [] chunk = new byte [chunkSize];

    try {
      count = 0;
      while (count < mechTokenLen) {
        int n = in.read (chunk, 0, Math.min (chunk.length,
                                             mechTokenLen - count));
        if (n < 0) {
          break;
        }
        body.write (chunk, 0, n);
        count += n;
      }
      mechToken = body.toByteArray ();
    } catch (Exception e) {
      I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                       0, strings [16],
                                       new String []{e.toString ()});
    }

    // Make sure we read them all.
    if (count != mechTokenLen) {
      I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                       0, strings [18],
                                       new Integer [] {Integer.valueOf (mechTokenLen),
                                           Integer.valueOf (count)});
    }

    debug.out (Debug.OPTS_CAT_MARSHAL, strings [17]);
    debug.out (Debug.OPTS_CAT_MARSHAL, mechToken);

  }

  // Reads a DER length field from the input stream.
  private int readLength (InputStream in) throws GSSException
  {
    int len = 0;

    try {
      len = readDerLength (in.read (), in);
    } catch (GSSException e) {
      throw e;
    } catch (Exception ex) {
      I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                       0, strings [15], new String []{ex
                                           .toString ()});
    }
    return len;
  }

  // Get a definite length from an InputStream.
  // The first byte of the length field has already been read and is passed in.
  private int readDerLength (int firstByte,
                             InputStream in) throws GSSException
  {
    int totalLen = -1;
    int tmp = -1;
    int byteCount = firstByte;

    if ((byteCount & 0x80) == 0) {
      // Short form: the length is the first byte itself.
      totalLen = byteCount;
    } else {
      // Long form: the low 7 bits give the number of length bytes that follow.
      int lenLen = byteCount & 0x7F;

      // Indefinite length not supported.
      if (lenLen == 0) {
        return -1;
      }

      // Lengths of more than 4 bytes are not supported.
      if ((lenLen < 0) || (lenLen > 4)) {
        I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                         0, strings [20],
                                         new Integer [] {Integer.valueOf (lenLen)});
      }

      // Accumulate the length bytes, most significant first
      try {
        totalLen = 0;

        while (lenLen > 0) {
          totalLen = totalLen << 8;
          tmp = in.read ();
          totalLen = totalLen + (0xFF & tmp);
          lenLen--;
        }
      } catch (Exception e) {
        I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN,
                                         0, strings [21],
                                         new String []{e.toString ()});
      }
    }
    return totalLen;
  }

  public int getEncodedLength ()
  {
    return encodedLength;
  }

}
