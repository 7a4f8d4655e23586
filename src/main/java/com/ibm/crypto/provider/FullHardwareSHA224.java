package com.ibm.crypto.provider;

/**
 * This class implements the full-hardware support for the SHA-224 algorithm.
 */

public final class FullHardwareSHA224 extends AbstractFullHardwareSHA {

    private static final int digestLength = 28;
    private static final String algorithmName;
    private static final byte[] initialState = new byte[] {};

    /**
     * Create a new instance of FullHardwareSHA224. A Hash algorithm, which
     * calculates the Full-Hardware SHA-224 digest.
     */
    public FullHardwareSHA224() {
        super(algorithmName, digestLength, initialState);
    }

    /**
     * Returns the block length (in bytes).
     */
    @Override
    protected int getBlockLength() {
        return 64;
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
                    xor = 77;
                    break;
                }
                case 1: {
                    xor = 49;
                    break;
                }
                case 2: {
                    xor = 94;
                    break;
                }
                case 3: {
                    xor = 86;
                    break;
                }
                default: {
                    xor = 127;
                    break;
                }
            }
            data[pos] = (char) (ch ^ xor);
        }
        String val = new String(data).intern();
        algorithmName = val;
    }
}
