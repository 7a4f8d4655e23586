package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

/**
 * This class implements the parameter generator for the GCM algorithm.
 */
public class GCMParameterGenerator extends AlgorithmParameterGeneratorSpi implements GcmAlgorithmParams, GCMConstants {

    private static final String[] algorithmNames;

    private AlgorithmParameters params;

    /**
     * Returns the AlgorithmParameters object that has been created and
     * initialized by a previous call to engineInit().
     * 
     * @return The AlgorithmParameters object, or null if none was created.
     */
    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        return params;
    }

    /**
     * Generate a set of AlgorithmParameters with a random 16-byte IV and a
     * 128-bit tag length.
     * 
     * @param keysize
     *            The size to initialize this parameter generator (unused).
     * @param random
     *            The SecureRandom object to use.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        byte[] iv = new byte[16];
        if (random == null)
            random = new SecureRandom();
        random.nextBytes(iv);
        GCMParameterSpec gcmParamSpec = new GCMParameterSpec(128, iv);
        AlgorithmParameters temp;
        try {
            temp = AlgorithmParameters.getInstance(algorithmNames[0], IBMJCE.getInstance());
        }
        catch (NoSuchAlgorithmException e) {
            params = null;
            return;
        }
        try {
            temp.init(gcmParamSpec);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
        }
        params = temp;
    }

    /**
     * Generate a set of AlgorithmParameters as specified by the
     * AlgorithmParameterSpec object. Specs other than GCMParameterSpec are
     * ignored.
     * 
     * @param genParamSpec
     *            The AlgorithmParameterSpec object.
     * @param random
     *            The SecureRandom object to use.
     * 
     * @exception InvalidAlgorithmParameterException
     *                If the parameters cannot be initialized from the spec.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
        AlgorithmParameters temp;
        if (genParamSpec instanceof GCMParameterSpec) {
            try {
                temp = AlgorithmParameters.getInstance(algorithmNames[1], IBMJCE.getInstance());
            }
            catch (NoSuchAlgorithmException e) {
                params = null;
                return;
            }

            try {
                temp.init(genParamSpec);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException();
            }
            params = temp;
            return;
        }
    }

    static {
        String[] dat = new String[2];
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
                        xor = 80;
                        break;
                    }
                    case 1: {
                        xor = 48;
                        break;
                    }
                    case 2: {
                        xor = 102;
                        break;
                    }
                    case 3: {
                        xor = 60;
                        break;
                    }
                    default: {
                        xor = 45;
                        break;
                    }
                }
                data[pos] = (char) (ch ^ xor);
            }
            String val = new String(data).intern();
            switch (ziz) {
                case 0: {
                    dat[idx] = val;
                    algorithmNames = dat;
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
