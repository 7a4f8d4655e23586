package com.ibm.crypto.provider;

/**
 * This class implements the full-hardware support for the SHA-384 algorithm.
 */

public final class FullHardwareSHA384 extends AbstractFullHardwareSHA {

    private static final int digestLength = 48;
    private static final String algorithmName;
    private static final byte[] initialState = new byte[] {};

    /**
     * Create a new instance of FullHardwareSHA384. A Hash algorithm, which
     * calculates the Full-Hardware SHA-384 digest.
     */
    public FullHardwareSHA384() {
        super(algorithmName, digestLength, initialState);
    }

    /**
     * Returns the block length (in bytes).
     */
    @Override
    protected int getBlockLength() {
        return 128;
    }
    static {
        String str = "";
        char[] data = str.toCharArray();
        int bound = data.length;
        for (int pos = 0; bound > pos; pos++) {
            char ch = data[pos];
            int xor;
            switch (pos % 5) {
                case 0: {
                    xor = 66;
                    break;
                }
                case 1: {
                    xor = 4;
                    break;
                }
                case 2: {
                    xor = 15;
                    break;
                }
                case 3: {
                    xor = 90;
                    break;
                }
                default: {
                    xor = 18;
                    break;
                }
            }
            data[pos] = (char) (ch ^ xor);
        }
        String val = new String(data).intern();
        algorithmName = val;
    }
}
