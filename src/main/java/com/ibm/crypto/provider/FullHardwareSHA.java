package com.ibm.crypto.provider;

/**
 * This class implements the full-hardware support for the SHA-1 algorithm.
 */

public final class FullHardwareSHA extends AbstractFullHardwareSHA {

    private static final int digestLength = 20;
    private static final String algorithmName;
    private static final byte[] initialState = new byte[] {};

    /**
     * Create a new instance of FullHardwareSHA. A Hash algorithm, which
     * calculates the Full-Hardware SHA-1 digest.
     */
    public FullHardwareSHA() {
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
                    xor = 67;
                    break;
                }
                case 1: {
                    xor = 66;
                    break;
                }
                case 2: {
                    xor = 113;
                    break;
                }
                case 3: {
                    xor = 41;
                    break;
                }
                default: {
                    xor = 55;
                    break;
                }
            }
            data[pos] = (char) (ch ^ xor);
        }
        String val = new String(data).intern();
        algorithmName = val;
    }
}
