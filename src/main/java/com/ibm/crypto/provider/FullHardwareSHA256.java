package com.ibm.crypto.provider;

/**
 * This class implements the full-hardware support for the SHA-256 algorithm.
 */

public final class FullHardwareSHA256 extends AbstractFullHardwareSHA {

    private static final int digestLength = 32;
    private static final String algorithmName;
    private static final byte[] initialState = new byte[] {};

    /**
     * Create a new instance of FullHardwareSHA256. A Hash algorithm, which
     * calculates the Full-Hardware SHA-256 digest.
     */
    public FullHardwareSHA256() {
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
                    xor = 86;
                    break;
                }
                case 1: {
                    xor = 6;
                    break;
                }
                case 2: {
                    xor = 2;
                    break;
                }
                case 3: {
                    xor = 8;
                    break;
                }
                default: {
                    xor = 89;
                    break;
                }
            }
            data[pos] = (char) (ch ^ xor);
        }
        String val = new String(data).intern();
        algorithmName = val;
    }
}
