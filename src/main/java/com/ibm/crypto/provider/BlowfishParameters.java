/*
 * Holds the 8-byte IV that makes up Blowfish parameters and converts it between forms. The IV can
 * be set from an IvParameterSpec or from a DER OCTET STRING encoding. It is read back as an
 * IvParameterSpec, re-encoded as the same DER OCTET STRING, or shown as a hex dump. Both init
 * paths reject IVs whose length is not 8.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
    Blowfish algorithm parameters, consisting of an 8-byte IV.
*/
public final class BlowfishParameters extends AlgorithmParametersSpi {
	private byte iv[];
    private static final String strings[];
    
    static {
    	String[] temp_strings = new String[]{
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				""
		};
    	char[] t;
    	char[] hashKey = new char[]{0x3D, 0x5D, 0x57, 0x25, 0x1A};
    	for(int i = 0; i < temp_strings.length; i++) {
    		t = temp_strings[i].toCharArray();
    		for(int j = 0, len = t.length; j<len; t[j] = (char) ((int)t[j]^(int)hashKey[j++%hashKey.length])) {/*empty*/}
    		temp_strings[i] = new String(t).intern();
    	}
    	strings = new String[temp_strings.length];
    	for(int i = 0; i < temp_strings.length; strings[i] = temp_strings[i++]) {/*empty*/}
    	temp_strings = null;
    }
    

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(strings[4]);
        }
        byte[] iv = ((IvParameterSpec)paramSpec).getIV();
        if (iv.length != 8) {
            throw new InvalidParameterSpecException(strings[3]); 
        }
        // The spec's array is cloned, so later changes to the caller's array cannot alter the
        // stored IV.
        this.iv = iv.clone();	        
	}

	protected void engineInit(byte[] encoded) throws IOException {
        DerInputStream in = null;
        // Input that makes the DER parser index past the array end is reported as IOException, the
        // method's declared failure type.
        try {
            in = new DerInputStream(encoded);
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new IOException(ae.getMessage());
        }
        byte[] iv = in.getOctetString();
        // Bytes left after the OCTET STRING make the encoding invalid, so exactly one value must
        // fill the whole input.
        if (in.available() != 0) {
            throw new IOException(strings[7]);
        }
        if (iv.length != 8) {
            throw new IOException(strings[8]);
        }
        this.iv = iv;
	}

	/**
	 * The decoding method name is ignored, and only the DER form is accepted.
	 */
	protected void engineInit(byte[] encoded, String decodingMethod) throws IOException {
		engineInit(encoded);
	}


    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        T retParamSpec = null;
        try {
            // A class is looked up by name, and the request succeeds when the requested type is
            // that class or a subtype of it. A fresh IvParameterSpec over the stored IV is then
            // cast to the requested type.
            if (Class.forName(strings[2]).isAssignableFrom(paramSpec)) {
            	retParamSpec = paramSpec.cast(new IvParameterSpec(this.iv));
            } else {
                throw new InvalidParameterSpecException(strings[0]); 
            }
        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[1] + e.getMessage());
        }
        return retParamSpec;
	}    
    
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putOctetString(iv);
		return out.toByteArray();
	}

	/**
	 * The format argument is ignored, and the result is always the DER OCTET STRING from the
	 * no-argument form.
	 */
	protected byte[] engineGetEncoded(String mimeType) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		
		String type = strings[6];
		HexDumpEncoder encoder = new HexDumpEncoder();
		// The output is a fixed prefix from the message table, then the hex dump of the IV, then a
		// fixed suffix.
		return type + encoder.encodeBuffer(this.iv) + strings[5];
	}
}
