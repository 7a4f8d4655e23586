package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

/**
 * This class implements the parameters used with the GCM algorithm.
 */
public class GCMParameters extends AlgorithmParametersSpi implements GcmAlgorithmParams, GCMConstants {

    private static final String[] messages;

    private byte[] iv;
    private int tagLength = -1;
    private byte[] encodedParams;

    /**
     * Initialize the GCM Algorithm Parameter object. This consists of setting
     * the IV/Nonce, and the tag length.
     * 
     * @param paramSpec
     *            An GCMParameterSpec specifying the IV and tag length.
     * 
     * @exception InvalidParameterSpecException
     *                If the parameter is not a GCMParameterSpec.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof GCMParameterSpec)) {
            throw new InvalidParameterSpecException(messages[0]);
        }
        iv = ((GCMParameterSpec) paramSpec).getIV().clone();
        tagLength = ((GCMParameterSpec) paramSpec).getTLen();

    }

    /**
     * Import the specified encoded parameters.
     * 
     * @param params
     *            The parameters as a byte array.
     * 
     * @exception IOException
     *                This is currently not implemented. It will always throw an
     *                IOException.
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {
        throw new IOException(messages[2]);
    }

    /**
     * Import the encoded parameters from the specified decoding format.
     */
    @Override
    protected void engineInit(byte[] params, String decodingMethod) throws IOException {
        engineInit(params);
    }

    /**
     * Returns the specified parameter spec for this parameter object.
     * 
     * @param paramSpec
     *            The parameter spec for this class.
     * 
     * @return A parameter spec for this class.
     * 
     * @exception InvalidParameterSpecException
     *                If the algorithm parameter spec is not of type
     *                GCMParameterSpec.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {

        if (!GCMParameterSpec.class.isAssignableFrom(paramSpec))
            throw new InvalidParameterSpecException(messages[3]);

        if (encodedParams != null) {
            if (tagLength != -1) {
                return paramSpec.cast(new GCMParameterSpec(tagLength, iv));
            }
            else
                return paramSpec.cast(new GCMParameterSpec(128, iv));
        }
        else {
            if (tagLength != -1) {
                return paramSpec.cast(new GCMParameterSpec(tagLength, iv));
            }
            else {
                return paramSpec.cast(new GCMParameterSpec(128, iv));
            }
        }
    }

    /**
     * Returns the encoded parameter spec for this parameter object.
     * 
     * @return The encoded parameters.
     * 
     * @exception IOException
     *                This is currently not implemented. It will always throw an
     *                IOException.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        throw new IOException(messages[1]);
    }

    /**
     * Returns the encoded parameters in the specified format.
     * 
     * @param encodingMethod
     *            The encoding format.
     * 
     * @return The encoded parameters.
     * 
     * @exception IOException
     *                This is currently not implemented. It will always throw an
     *                IOException.
     */
    @Override
    protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
        return engineGetEncoded();
    }

    /**
     * No string form of the GCM Parameters is provided.
     * 
     * @return Always null.
     */
    @Override
    protected String engineToString() {
        return null;
    }

    static {
        String[] dat = new String[4];
        int idx = 0;
        String str = "";
        int ziz = -1;
        while (true) {
            char[] data = str.toCharArray();
            int bound = data.length;
            for (int pos = 0; bound > pos; pos++) {
                char ch = data[pos];
                int xor;
                switch (pos % 5) {
                    case 0: {
                        xor = 31;
                        break;
                    }
                    case 1: {
                        xor = 32;
                        break;
                    }
                    case 2: {
                        xor = 56;
                        break;
                    }
                    case 3: {
                        xor = 32;
                        break;
                    }
                    default: {
                        xor = 108;
                        break;
                    }
                }
                data[pos] = (char) (ch ^ xor);
            }
            String val = new String(data).intern();
            switch (ziz) {
                case 0: {
                    dat[idx] = val;
                    idx = 2;
                    str = ("");
                    ziz = 1;
                    continue;
                }
                case 1: {
                    dat[idx] = val;
                    idx = 3;
                    str = ("");
                    ziz = 2;
                    continue;
                }
                case 2: {
                    dat[idx] = val;
                    messages = dat;
                    break;
                }
                default: {
                    dat[idx] = val;
                    idx = 1;
                    str = ("");
                    ziz = 0;
                    continue;
                }
            }
            break;
        }
    }
}
