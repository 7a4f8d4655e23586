/*
 * Builds an in-memory keystore byte stream from the certificates and keys of a RACF key ring and
 * serves it through the InputStream read methods. The constructor calls loadEntries, which asks
 * RACF for the ring's records, turns each record into a trusted-certificate or key entry through
 * getEntry, then extends each key entry's certificate into a chain. The constructor serializes a
 * header, the entries and a password-seeded digest from createDigest into ba. The read methods
 * consume ba by advancing current. All parsing and key protection happen up front, so reads only
 * copy bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream
{
  /**
   * First int written to the stream; together with the version and the entry count it forms the
   * header that comes before the entries.
   */
  private static final int JCERACFKS_MAGIC = -825308465;
  private static final int VERSION_2 = 0x00000002;

  /**
   * Entries loaded for the ring, in the order they are written; each element is either an
   * HWKeyEntry or a TrustedCertEntry.
   */
  Vector entries = null;
  /**
   * Receives everything the constructor writes; ba is a snapshot of it taken after the digest is
   * appended.
   */
  ByteArrayOutputStream baos = null;
  DataOutputStream dos = null;
  byte[] ba = null; //byte array to read from.
  int current = 0; //index of next byte to be read in ba[].
  RACF racf = null;
  /**
   * Set by the constructor before loadEntries runs; getEntry parses each record's certificate with
   * it, so getEntry relies on the constructor having set it first.
   */
  CertificateFactory cf = null;
  /**
   * Tracing hook; every entry, exit and text call is guarded by a null check, so tracing is
   * skipped entirely when no instance is available.
   */
  private static Debug debug = null;
  private static String className = null;
  private static final String[] decodedStrings;
  /**
   * Runs once at class load, before any constructor, so the message table, debug and className are
   * ready for the first trace call.
   */
  static 
  {
    // all message strings are stored encoded and decoded once here
    String[] strArray = new String[142];
    for (int i = 0; i < strArray.length; i++) {
      strArray[i] = decode("");
    }
    decodedStrings = strArray;
    debug = Debug.getInstance(decode(""));
    className = decode("");
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, so the key cycle repeats every
   * five characters. Applying it twice returns the input. Interning makes equal results share one
   * instance.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 5;
          break;
        case 1:
          key = 111;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 54;
          break;
        default:
          key = 1;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public RACFInputStream(String userId, String ringName, char[] password) throws IOException {
    if (debug != null) {
      Object[] args = { userId, ringName, password };
      debug.entry(16384L, className, decodedStrings[7], args);
    }
    // Fails at once with UnsupportedOperationException when this system property differs from the
    // expected value. A property that is not set makes getProperty return null, which throws
    // NullPointerException here.
    if (!System.getProperty(decodedStrings[8]).equals(decodedStrings[1])) {
      throw new UnsupportedOperationException(decodedStrings[14]);
    }
    char[] passwordChars = null;
    if (password == null)
      passwordChars = decodedStrings[3].toCharArray();
    else {
      // Working on a clone leaves the caller's array untouched.
      passwordChars = password.clone();
    }

    MessageDigest digest = null;
    if (userId != null) {
      // Upper-casing before the lookup means ids that differ only in case reach the same RACF
      // records.
      userId = userId.toUpperCase();
    }

    if (ringName != null) {
      this.baos = new ByteArrayOutputStream();
      if (passwordChars != null) {
        try {
          // The digest is seeded with the password here and must exist before dos is wrapped in a
          // DigestOutputStream below, so that every later stream byte also flows into it.
          digest = createDigest(passwordChars);
        } catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, className, decodedStrings[13], e);
          }
          throw new IOException(e.getMessage());
        }
      }

      try
      {
        this.cf = CertificateFactory.getInstance(decodedStrings[6], IBMJCE.getInstance());
      } catch (Exception e) {
        if (debug != null) {
          debug.exception(16384L, className, decodedStrings[4], e);
        }
        throw new IOException(e.getMessage(), e);
      }

      if (passwordChars != null)
        this.dos = new DataOutputStream(new DigestOutputStream(this.baos, digest));
      else {
        this.dos = new DataOutputStream(this.baos);
      }
      if (debug != null) {
        this.racf = new RACF();
        this.racf.setDebug(true);
      } else {
        this.racf = new RACF();
      }
      // Entries are loaded before the header is written, so the count written two lines later is
      // already final.
      this.entries = loadEntries(userId, ringName, passwordChars);
      this.dos.writeInt(JCERACFKS_MAGIC);

      this.dos.writeInt(VERSION_2);

      this.dos.writeInt(this.entries.size());
      try
      {
        for (int i = 0; i < this.entries.size(); i++) {
          Object element = this.entries.elementAt(i);
          if ((element instanceof HWKeyEntry)) {
            HWKeyEntry keyEntry = (HWKeyEntry)element;

            String alias = keyEntry.alias;
            String certOwner = keyEntry.certOwner;

            // Tag 1 marks a key entry: alias, owner, creation time in milliseconds, the
            // length-prefixed protected key token, the chain length, then each certificate as its
            // type, its length and its encoded bytes.
            this.dos.writeInt(1);

            this.dos.writeUTF(alias);

            this.dos.writeUTF(certOwner);

            this.dos.writeLong(keyEntry.date.getTime());

            this.dos.writeInt(keyEntry.encToken.length);

            this.dos.write(keyEntry.encToken);

            // A null chain is written with length 0, so a reader sees no certificates instead of a
            // missing field.
            int chainLength = keyEntry.chain == null ? 0 : keyEntry.chain.length;

            this.dos.writeInt(chainLength);
            for (int k = 0; k < chainLength; k++) {
              byte[] encoded = keyEntry.chain[k].getEncoded();

              String certType = keyEntry.chain[k].getType();

              this.dos.writeUTF(certType);

              this.dos.writeInt(encoded.length);

              this.dos.write(encoded);
            }
          } else if ((element instanceof TrustedCertEntry)) {
            TrustedCertEntry certEntry = (TrustedCertEntry)element;
            String alias = certEntry.alias;
            String certOwner = certEntry.certOwner;

            // Tag 2 marks a trusted certificate: alias, owner and time, then a single certificate
            // as type, length and bytes, with no key token.
            this.dos.writeInt(2);

            this.dos.writeUTF(alias);

            this.dos.writeUTF(certOwner);

            this.dos.writeLong(certEntry.date.getTime());

            byte[] encoded = certEntry.cert.getEncoded();

            this.dos.writeUTF(certEntry.cert.getType());

            this.dos.writeInt(encoded.length);

            this.dos.write(encoded);
          }
        }
        if (passwordChars != null) {
          // digest() is taken before its bytes are written, so the trailing value covers the
          // password seed, the header and all entries but not itself. A reader that recomputes it
          // the same way can check both the password and the content.
          byte[] digestBytes = digest.digest();
          this.dos.write(digestBytes);
        }
        this.dos.flush();
        // From here on ba is fixed; the read methods only index into it.
        this.ba = this.baos.toByteArray();
      } catch (Exception e) {
        e.printStackTrace();
        if (debug != null)
          debug.text(16384L, className, decodedStrings[12], decodedStrings[2] + e.toString() + decodedStrings[0]);
        // Any failure while serializing becomes an IOException carrying the cause, so no partly
        // built stream is ever exposed.
        throw new IOException(e.toString(), e);
      }
    }

    // ba is only set inside the ringName branch, so a null ringName always ends here with an
    // IOException.
    if (this.ba == null) {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[9], decodedStrings[10]);
      }

      throw new IOException(decodedStrings[11]);
    }

    if (debug != null) {
      debug.exit(16384L, className, decodedStrings[5]);
    }
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    if (debug != null) {
      Object[] args = { buffer };
      debug.entry(16384L, className, decodedStrings[137], args);
    }

    // Delegates with the whole buffer; a null buffer throws NullPointerException when its length
    // is read.
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (debug != null) {
      Object[] args = { buffer, offset, length };
      debug.entry(16384L, className, decodedStrings[15], args);
    }

    // A request for more bytes than the buffer holds returns -1 instead of throwing.
    if (buffer.length < length) {
      return -1;
    }
    if (this.ba.length <= this.current) {
      return -1;
    }
    // Clamps to what remains. For example, with 100 bytes in ba, current at 90 and length 32, it
    // copies 10 bytes, current becomes 100, and the next call returns -1.
    length = Math.min(length, this.ba.length - this.current);
    System.arraycopy(this.ba, this.current, buffer, offset, length);
    this.current += length;
    if (debug != null) {
      debug.exit(16384L, className, decodedStrings[16], length);
    }

    return length;
  }

  @Override
  public int read() throws IOException {
    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[53]);
    }

    if (this.ba.length <= this.current) {
      return -1;
    }
    // Masking turns the signed byte into the 0 to 255 range InputStream requires; a stored -1 is
    // returned as 255, so -1 only ever means end of stream.
    int i = 0xFF & this.ba[this.current];
    this.current += 1;
    if (debug != null) {
      debug.exit(16384L, className, decodedStrings[54], i);
    }

    return i;
  }

  @Override
  public int available()
  {
    // Counts the unread bytes. Reads never move current past the end, so the count reaches 0 at
    // the end and does not go negative.
    return this.ba.length - this.current;
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }

  @Override
  public void close()
    throws IOException
  {
    // ba is a separate array, so the read methods keep returning data after close.
    this.baos.close();
  }

  @Override
  public synchronized void mark(int readLimit)
  {
  }

  @Override
  public synchronized void reset()
    throws IOException
  {
    // Since markSupported is false and mark records nothing, there is no position to return to.
    throw new IOException(decodedStrings[141]);
  }

  /**
   * Asks RACF for the ring's records and converts each alias through getEntry. It then gathers
   * candidate certificates and, for each key entry, replaces its one-certificate chain with a
   * built chain. Failures in RACF access or chain handling become IOException.
   */
  private Vector loadEntries(String userId, String ringName, char[] password)
    throws IOException
  {
    Object entry = null;
    Vector foundEntries = new Vector();
    Vector result = new Vector();
    if (debug != null) {
      Object[] args = { userId, ringName };
      debug.entry(16384L, className, decodedStrings[43], args);
    }

    RACF racfReader = new RACF();
    int records = 0;
    try {
      // getRecords fills racfReader's table; its return value decides below whether that table is
      // read at all.
      records = racfReader.getRecords(userId, decodedStrings[23], ringName);
    }
    catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, decodedStrings[25], e);
      }
      throw new IOException(e.getMessage());
    }

    // Only a return value of 8 or less leads to reading the table. A larger value leaves
    // foundEntries empty, so the ring yields zero entries without an exception.
    if (records <= 8)
    {
      Hashtable racfTable = racfReader.getRACFHashtable();

      Enumeration keys = racfTable.keys();
      while (keys.hasMoreElements()) {
        String alias = (String)keys.nextElement();

        if (debug != null) {
          debug.text(16384L, className, decodedStrings[28], decodedStrings[46] + alias);
        }

        // getEntry returns null for a missing record, a record without a certificate, or key types
        // it skips; those aliases are dropped with only a trace line.
        entry = getEntry(racfTable, alias, password);

        if (entry != null) {
          foundEntries.addElement(entry);
        }
        else if (debug != null) {
          debug.text(16384L, className, decodedStrings[44], decodedStrings[45] + alias + decodedStrings[21]);
        }
      }

    }

    try {
      // First pass: builds the pool of candidate certificates for chain building, holding each key
      // entry's own certificate and every trusted certificate.
      ArrayList certificates = new ArrayList();

      HashSet anchors = new HashSet();
      Enumeration elements = foundEntries.elements();

      while (elements.hasMoreElements()) {
        Object element = elements.nextElement();

        if ((element instanceof HWKeyEntry)) {
          if (debug != null) {
            debug.text(16384L, className, decodedStrings[24], decodedStrings[30] + ((HWKeyEntry)element).chain[0].getClass().getName());
            debug.text(16384L, className, decodedStrings[32], decodedStrings[20] + ((HWKeyEntry)element).alias);
          }

          // chain[0] is the single certificate getEntry placed there.
          certificates.add(((HWKeyEntry)element).chain[0]);
        } else if ((element instanceof TrustedCertEntry)) {
          if (debug != null) {
            debug.text(16384L, className, decodedStrings[49], decodedStrings[52] + ((TrustedCertEntry)element).cert.getClass().getName());
            debug.text(16384L, className, decodedStrings[19], decodedStrings[42] + ((TrustedCertEntry)element).alias);
          }

          anchors.add(new TrustAnchor(((TrustedCertEntry)element).cert, null));

          certificates.add(((TrustedCertEntry)element).cert);
        }
      }

      // The second pass starts a fresh enumeration so that every chain is built against the
      // complete pool.
      elements = foundEntries.elements();

      while (elements.hasMoreElements()) {
        Object element = elements.nextElement();

        if ((element instanceof HWKeyEntry)) {
          if (debug != null) {
            debug.text(16384L, className, decodedStrings[29], decodedStrings[35] + ((HWKeyEntry)element).alias);
          }
          try
          {
            X509Certificate certificate = ((HWKeyEntry)element).chain[0];
            ChainBuilder builder = new ChainBuilder();
            builder.build(certificate, certificates);

            if (builder != null)
            {
              if ((element instanceof HWKeyEntry)) {
                List path = builder.getPath();
                int index = 0;
                ((HWKeyEntry)element).chain = new X509Certificate[path.size() + 1];

                for (Iterator iterator = path.iterator(); iterator.hasNext(); ) {
                  X509Certificate pathCertificate = (X509Certificate)iterator.next();
                  ((HWKeyEntry)element).chain[(index++)] = pathCertificate;
                }
                ((HWKeyEntry)element).chain[index] = ((X509Certificate)builder.getTrustedCertificate());
              }

              if (debug != null) {
                debug.text(16384L, className, decodedStrings[39], decodedStrings[40] + ((HWKeyEntry)element).alias);
              }

              result.addElement(element);
            } else {
              if (debug != null) {
                debug.text(16384L, className, decodedStrings[41], decodedStrings[51] + ((HWKeyEntry)element).alias);
              }

              result.addElement(element);
            }
          } catch (CertificateException e) {
            if (debug != null) {
              debug.exception(16384L, className, decodedStrings[22], e);
              debug.text(16384L, className, decodedStrings[50], decodedStrings[36] + e.getMessage());
            }

            if (debug != null) {
              debug.text(16384L, className, decodedStrings[31], decodedStrings[47] + ((HWKeyEntry)element).alias);
            }

            result.addElement(element);
          }
        } else if ((element instanceof TrustedCertEntry)) {
          if (debug != null) {
            debug.text(16384L, className, decodedStrings[18], decodedStrings[33] + ((TrustedCertEntry)element).alias);
          }

          // Trusted certificates pass through unchanged, in enumeration order.
          result.addElement(element);
        }
      }
    }
    catch (InvalidAlgorithmParameterException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, decodedStrings[34], e);
        debug.text(16384L, className, decodedStrings[26], decodedStrings[17]);
      }
      // Any other failure in either pass aborts the whole load with an IOException that keeps the
      // cause.
      throw new IOException(decodedStrings[27], e);
    }
    catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, decodedStrings[37], e);
        debug.text(16384L, className, decodedStrings[48], e.getMessage());
      }

      throw new IOException(e.getMessage(), e);
    }

    if (debug != null) {
      debug.exit(16384L, className, decodedStrings[38], result);
    }

    return result;
  }

  /**
   * Formats bytes as a hex dump. A header holds the length, then each byte appears as hex digits,
   * with a space after every fourth byte on a line and the line's bytes repeated as text at the
   * end.
   */
  public String x2c(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer(bytes.length + 100);

    String padding = decodedStrings[59];
    buffer.append(decodedStrings[55] + bytes.length + decodedStrings[61]);

    for (int i = 0; i < bytes.length; i++) {
      int value = 0xFF & bytes[i];

      if (value < 16) {
        buffer.append("");
      }
      buffer.append(Integer.toHexString(value));
      try {
        // After every sixteenth byte, those sixteen bytes are appended again, decoded with a named
        // charset, which closes the line.
        if (i % 16 == 15) {
          buffer.append(decodedStrings[60] + new String(bytes, i - 15, 16, decodedStrings[63]) + decodedStrings[62]);
        }
        else {
          if (i + 1 == bytes.length) {
            // A short last line is padded so its text part lines up; the skip into padding grows
            // with the position p = i % 16 as p*2 + p/4, e.g. p = 4 gives 9.
            buffer.append(padding.substring(i % 16 * 2 + i % 16 / 4));
            buffer.append(new String(bytes, i - i % 16, i % 16 + 1, decodedStrings[58]) + decodedStrings[56]);

            continue;
          }

          if (i % 4 == 3) {
            buffer.append(' ');
          }
        }
      } catch (Exception e) {
        if (debug != null) {
          debug.exception(16384L, className, decodedStrings[57], e);
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Looks up one alias and returns a TrustedCertEntry, an HWKeyEntry, or null for records it
   * skips; records it cannot represent raise IOException. The protected key token is built with
   * the same password the constructor uses for the digest.
   */
  public Object getEntry(Hashtable table, String alias, char[] password)
    throws IOException
  {
    HWKeyEntry keyEntry = null;

    if (debug != null) {
      debug.entry(16384L, className, decodedStrings[72], table, alias);
    }

    if (password == null) {
      // A null password falls back to a default here, so protection still has a value to use.
      password = decodedStrings[71].toCharArray();
    }

    RACFObject racfObject = (RACFObject)table.get(alias);

    if (racfObject == null) {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[101], decodedStrings[74] + alias);

        debug.exit(16384L, className, decodedStrings[70], null);
      }

      // A missing record yields null, which loadEntries treats as "skip this alias".
      return null;
    }
    if (racfObject.getCert() == null) {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[95], decodedStrings[79] + alias);

        debug.exit(16384L, className, decodedStrings[135], null);
      }
      return null;
    }
    X509Certificate certificate = null;
    try
    {
      // A certificate that fails to parse makes the whole load fail, not just this alias.
      certificate = (X509Certificate)this.cf.generateCertificate(new ByteArrayInputStream(racfObject.getCert()));
    }
    catch (Exception e) {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[108], decodedStrings[64] + e.toString() + decodedStrings[96]);

        debug.exception(16384L, className, decodedStrings[82], e);
      }

      throw new IOException(e.getMessage(), e);
    }

    if (debug != null) {
      debug.text(16384L, className, decodedStrings[118], decodedStrings[75] + alias + decodedStrings[122]);

      debug.text(16384L, className, decodedStrings[87], decodedStrings[84] + alias + decodedStrings[98] + racfObject.getUsage());
    }

    // Usage 2 produces a trusted-certificate entry whose date is the current time, not a value
    // taken from RACF.
    if (racfObject.getUsage() == 2) {
      if (debug != null) {
        debug.text(16384L, className, decodedStrings[93], decodedStrings[89] + alias + decodedStrings[76]);
      }

      TrustedCertEntry certEntry = new TrustedCertEntry();

      certEntry.alias = alias;
      certEntry.certOwner = racfObject.getCertOwner();
      certEntry.date = new Date();
      certEntry.cert = certificate;
      if (debug != null) {
        debug.exit(16384L, className, decodedStrings[77], certEntry);
      }

      return certEntry;
    }
    if (racfObject.getUsage() == 8) {
      // A key-usage record with zero key length is rejected outright.
      if (racfObject.getKeyLength() == 0) {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[131], decodedStrings[78] + alias + decodedStrings[112]);
        }

        throw new IOException(decodedStrings[128] + alias + decodedStrings[65]);
      }

      if (debug != null) {
        debug.text(16384L, className, decodedStrings[119], decodedStrings[94] + alias + decodedStrings[115]);
      }

      // Key types 2, 3 and 9 only produce trace lines: keyEntry stays null, so the method returns
      // null and loadEntries drops the alias.
      if ((racfObject.getKeyType() == 2) || (racfObject.getKeyType() == 3) || (racfObject.getKeyType() == 9))
      {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[113], decodedStrings[110] + alias + decodedStrings[111] + racfObject.getKeyType() + decodedStrings[66]);

          debug.text(16384L, className, decodedStrings[107], decodedStrings[97] + alias);
        }
      }
      else if (racfObject.getKeyType() == 1) {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[88], decodedStrings[83] + alias + decodedStrings[100]);
        }

        try
        {
          keyEntry = new HWKeyEntry();

          keyEntry.date = new Date();
          keyEntry.alias = alias;
          keyEntry.certOwner = racfObject.getCertOwner();

          keyEntry.chain = new X509Certificate[1];
          keyEntry.chain[0] = certificate;
          keyEntry.keyType = racfObject.getKeyType();

          KeyProtector protector = new KeyProtector(password);

          PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(racfObject.getKey());

          PrivateKey privateKey = KeyFactory.getInstance(decodedStrings[103], IBMJCE.getInstance()).generatePrivate(keySpec);

          keyEntry.encToken = protector.protect(privateKey);
        } catch (Exception e) {
          if (debug != null) {
            debug.text(16384L, className, decodedStrings[105], decodedStrings[90] + e.toString() + decodedStrings[85]);

            debug.exception(16384L, className, decodedStrings[120], e);
          }

          throw new IOException(e.getMessage(), e);
        }
      }
      else if (racfObject.getKeyType() == 7) {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[124], decodedStrings[133] + alias + decodedStrings[114]);
        }

        try
        {
          keyEntry = new HWKeyEntry();

          keyEntry.date = new Date();
          keyEntry.alias = alias;
          keyEntry.certOwner = racfObject.getCertOwner();

          keyEntry.chain = new X509Certificate[1];
          keyEntry.chain[0] = certificate;
          keyEntry.keyType = racfObject.getKeyType();

          KeyProtector protector = new KeyProtector(password);

          PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(racfObject.getKey());

          PrivateKey privateKey = KeyFactory.getInstance(decodedStrings[117], IBMJCE.getInstance()).generatePrivate(keySpec);

          keyEntry.encToken = protector.protect(privateKey);
        } catch (Exception e) {
          IOException ioException = new IOException(e.getMessage(), e);

          if (debug != null) {
            debug.text(16384L, className, decodedStrings[102], decodedStrings[104] + e.toString() + decodedStrings[129]);

            debug.exception(16384L, className, decodedStrings[86], e);

            debug.exception(16384L, className, decodedStrings[134], ioException);

            debug.exit(16384L, className, decodedStrings[123]);
          }

          throw ioException;
        }

      }
      else if ((racfObject.getKeyType() == 4) || (racfObject.getKeyType() == 6))
      {
        // Key types 4 and 6 are refused with their own message.
        IOException ioException = new IOException(decodedStrings[80] + alias + decodedStrings[99]);

        if (debug != null) {
          debug.exception(16384L, className, decodedStrings[73], ioException);

          debug.exit(16384L, className, decodedStrings[67]);
        }

        throw ioException;
      }
      else if ((racfObject.getKeyType() == 14) || ((racfObject.getKeyType() == 11) || (racfObject.getKeyType() == 13)))
      {
        // Key types 11, 13 and 14 are refused with another message; any other key type falls
        // through to the last branch and is refused as well.
        IOException ioException = new IOException(decodedStrings[109] + alias + decodedStrings[91]);

        if (debug != null) {
          debug.exception(16384L, className, decodedStrings[106], ioException);

          debug.exit(16384L, className, decodedStrings[121]);
        }

        throw ioException;
      }
      else
      {
        if (debug != null) {
          debug.text(16384L, className, decodedStrings[92], decodedStrings[136] + alias + decodedStrings[130]);
        }

        throw new IOException(decodedStrings[68] + alias + decodedStrings[116]);
      }
      if (debug != null) {
        debug.exit(16384L, className, decodedStrings[132], keyEntry);
      }

      return keyEntry;
    }

    // A usage other than 2 or 8 always ends in an IOException.
    if (debug != null) {
      debug.text(16384L, className, decodedStrings[125], decodedStrings[69] + alias + decodedStrings[126]);
    }

    throw new IOException(decodedStrings[81] + alias + decodedStrings[127]);
  }

  /**
   * Returns a digest already fed with the password bytes followed by a fixed string's bytes. The
   * caller then streams all keystore bytes into it, so the final value depends on the password and
   * the content alike.
   */
  private MessageDigest createDigest(char[] password)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest messageDigest = MessageDigest.getInstance(decodedStrings[140], IBMJCE.getInstance());

    byte[] passwordBytes = new byte[password.length * 2];

    int i = 0; int j = 0;
    for (; i < password.length; i++) {
      // Each char becomes two bytes, high byte first; e.g. 'A' (0x0041) becomes 0x00 then 0x41, so
      // a password of n chars yields 2n bytes.
      passwordBytes[(j++)] = (byte)(password[i] >> 8);
      passwordBytes[(j++)] = (byte)password[i];
    }

    messageDigest.update(passwordBytes);

    // The byte copy of the password is zeroed once it has been fed in, so it does not stay in
    // memory.
    for (i = 0; i < passwordBytes.length; i++) {
      passwordBytes[i] = 0;
    }
    messageDigest.update(decodedStrings[139].getBytes(decodedStrings[138]));

    return messageDigest;
  }
}
