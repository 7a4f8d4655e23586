package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Parameters used with password-based MAC.
 */
public final class PBMParameters extends AlgorithmParametersSpi {

    private byte [] salt = null;
    private int iterationCount;
    private AlgorithmId owf = null;
    private AlgorithmId mac = null;

	private static final String[] strings;

	static
	{
		String[] _s = new String[28];
		String s = "";
		int i = -1;
		outer:
		for (int k = 0;;)
		{
			// decode the current entry before storing it
			char[] cs = s.toCharArray();
			int j = cs.length;
			for (int l = 0; j > l; l = (char)(l + 1)) {
				int key;
				switch (l % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 122;
					break;
				}
				cs[l] = (char)((cs[l]) ^ key);
			}
			s = new String(cs).intern();
			switch (i)
			{
			case 0:
				_s[k] = s;
				s = "";
				i = 1;
				k = 2;
				break;
			case 1:
				_s[k] = s;
				s = "";
				i = 2;
				k = 3;
				break;
			case 2:
				_s[k] = s;
				s = "";
				i = 3;
				k = 4;
				break;
			case 3:
				_s[k] = s;
				s = "";
				i = 4;
				k = 5;
				break;
			case 4:
				_s[k] = s;
				s = "";
				i = 5;
				k = 6;
				break;
			case 5:
				_s[k] = s;
				s = "";
				i = 6;
				k = 7;
				break;
			case 6:
				_s[k] = s;
				s = "";
				i = 7;
				k = 8;
				break;
			case 7:
				_s[k] = s;
				s = "";
				i = 8;
				k = 9;
				break;
			case 8:
				_s[k] = s;
				s = "";
				i = 9;
				k = 10;
				break;
			case 9:
				_s[k] = s;
				s = "";
				i = 10;
				k = 11;
				break;
			case 10:
				_s[k] = s;
				s = "";
				i = 11;
				k = 12;
				break;
			case 11:
				_s[k] = s;
				s = "";
				i = 12;
				k = 13;
				break;
			case 12:
				_s[k] = s;
				s = "";
				i = 13;
				k = 14;
				break;
			case 13:
				_s[k] = s;
				s = "";
				i = 14;
				k = 15;
				break;
			case 14:
				_s[k] = s;
				s = "";
				i = 15;
				k = 16;
				break;
			case 15:
				_s[k] = s;
				s = "";
				i = 16;
				k = 17;
				break;
			case 16:
				_s[k] = s;
				s = "";
				i = 17;
				k = 18;
				break;
			case 17:
				_s[k] = s;
				s = "";
				i = 18;
				k = 19;
				break;
			case 18:
				_s[k] = s;
				s = "";
				i = 19;
				k = 20;
				break;
			case 19:
				_s[k] = s;
				s = "";
				i = 20;
				k = 21;
				break;
			case 20:
				_s[k] = s;
				s = "";
				i = 21;
				k = 22;
				break;
			case 21:
				_s[k] = s;
				s = "";
				i = 22;
				k = 23;
				break;
			case 22:
				_s[k] = s;
				s = "";
				i = 23;
				k = 24;
				break;
			case 23:
				_s[k] = s;
				s = "";
				i = 24;
				k = 25;
				break;
			case 24:
				_s[k] = s;
				s = "";
				i = 25;
				k = 26;
				break;
			case 25:
				_s[k] = s;
				s = "";
				i = 26;
				k = 27;
				break;
			case 26:
				_s[k] = s;
				break outer;
			default:
				_s[k] = s;
				s = "";
				i = 0;
				k = 1;
				break;
			}
		}
		strings = _s;
	}

    /**
     * Creates a parameter object and initializes it with the specified 
     * password-based MAC algorithm parameters.
     *
     * @param paramSpec the password-based MAC algorithm parameters
     *
     * @exception InvalidParameterSpecException if the given parameter specification
     * is inappropriate or is null for the initialization of this parameter object.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {
		if (!(paramSpec instanceof PBMParameterSpec)) {
		    throw new InvalidParameterSpecException(strings[0]);
		}
		salt = ((PBMParameterSpec) paramSpec).getSalt().clone();
		owf = ((PBMParameterSpec) paramSpec).getOwf();
		iterationCount = ((PBMParameterSpec) paramSpec).getIterationCount();
		mac = ((PBMParameterSpec) paramSpec).getMac();
		checkParameters();
    }

    // verify the correctness of the parameter spec settings
    private void checkParameters()
		    throws InvalidParameterSpecException {

	if (salt == null || salt.length == 0) {
	    throw new InvalidParameterSpecException(
			strings[10]);
	}

	if (owf == null) {
	    throw new InvalidParameterSpecException(
			strings[1]);
	}

	String owfId = owf.getName();
	if (!(owfId.equalsIgnoreCase(strings[4])) && 
		!(owfId.equalsIgnoreCase(strings[11])) &&
		!(owfId.equalsIgnoreCase(strings[12]))) {
		throw new InvalidParameterSpecException(strings[6] + owfId + 
			strings[2]);
	}

	if (iterationCount < 1) {
	    throw new InvalidParameterSpecException(strings[5] + iterationCount + "");
	}
	if (mac == null) {
	    throw new InvalidParameterSpecException(strings[8]);
	}
	String m = mac.getName();
	if (!(m.equalsIgnoreCase(strings[7]))){
	    throw new InvalidParameterSpecException(strings[3] + m + strings[9]);
	}
    }

    /**
     * Imports the specified parameters and decodes them according to ASN.1 into 
     * this parameter object
     *
     * @param params the encoded parameters
     *
     * @exception IOException on decoding errors
     */
    @Override
    protected void engineInit(byte[] params)
	throws IOException {

	try {
	DerValue encodedParams = new DerValue(params);
	if (encodedParams.getTag() != DerValue.tag_Sequence) {
	    throw new IOException(strings[18]);
	}

	// parse salt
	encodedParams.getData().reset();
	if (encodedParams.getData().available() == 0) {
	    throw new IOException(strings[23]);
	}
	salt = encodedParams.getData().getOctetString();

	// parse owf algorithm id
	if (encodedParams.getData().available() == 0) {
	    throw new IOException(strings[19]);
	}
	owf = AlgorithmId.parse(encodedParams.getData().getDerValue());

	// parse iteration count
	if (encodedParams.getData().available() == 0) {
	    throw new IOException(strings[17]);
	}
	iterationCount = encodedParams.getData().getInteger().intValue();

	// parse mac algorithm id
	if (encodedParams.getData().available() == 0) {
		throw new IOException(strings[20]);
	    }
	    mac = AlgorithmId.parse(encodedParams.getData().getDerValue());
	    if (encodedParams.getData().available() != 0) {
			throw new IOException(strings[22]);
	    }

		// verify the parameters
		try {
			checkParameters();
		} catch (InvalidParameterSpecException spice) {
			throw new IOException(strings[24] + spice);
		}
	} catch (NumberFormatException e) {
		throw new IOException(strings[21]);
	}
    }
	@Override
    protected void engineInit(byte[] params, String decodingMethod)
		    throws IOException {
		engineInit(params);
    }


    /**
     * Returns a (transparent) specification of this parameters object.
     * paramSpec identifies the specification class in which the parameters are to be returned.
     *
     * @param <T> the type of the {@code paramSpec} argument.
     * @param paramSpec the specification class in which the parameters are to be returned
     *
     * @return the parameter specification
     *
     * @exception InvalidParameterSpecException if the requested parameter spec is inappropriate for this parameter object
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		Class<?> cls = null;
		try {
			cls = Class.forName(strings[26]);
			if (cls.isAssignableFrom(paramSpec)) {
				return (paramSpec.cast(new PBMParameterSpec(salt, owf, iterationCount, mac)));
			} else {
				throw new InvalidParameterSpecException(strings[27]);
			}
		} catch (ClassNotFoundException cnfe) {
			throw new InvalidParameterSpecException(strings[25] + cnfe.getMessage());
		}
	}

    /**
     * Returns the parameters in their primary encoding format.
     * The primary encoding format for parameters is ASN.1
     *
     * @return the parameters encoded using their primary encoding format
     *
     * @exception IOException on encoding errors
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {

	DerOutputStream out = new DerOutputStream();
	DerOutputStream bytes = new DerOutputStream();

	bytes.putOctetString(salt);
	owf.encode(bytes);
	bytes.putInteger(BigInteger.valueOf(iterationCount));
	mac.encode(bytes);
	out.write(DerValue.tag_Sequence, bytes);
	return out.toByteArray();
    }

    /**
     * Returns the parameters encoded in the specified scheme
     *
     * @param decodingScheme the name of the decoding scheme
     *
     * @return the parameters encoded using the specified scheme
     *
     * @exception IOException on encoding errors
     */
    @Override
    protected byte[] engineGetEncoded(String decodingScheme)
	throws IOException {
	return engineGetEncoded();
    }
    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string describing the parameters
     */
    @Override
    protected String engineToString() {

	String owfName = strings[13];

	HexDumpEncoder encoder = new HexDumpEncoder();
	owfName += encoder.encodeBuffer(salt);
	owfName += "";

	owfName += strings[15];
	owfName += owf.toString();
	owfName += "";

	owfName += strings[14] + iterationCount + "\n";

	owfName += strings[16];
	owfName += mac.toString();
	owfName += "";

	return owfName;
    }
}
