/*
 * Implements a keyed stream cipher as a JCE CipherSpi, XORing input byte by byte with a keystream
 * produced 1024 bytes at a time. engineInit turns the first 20 key bytes into five words and fills
 * three lookup tables through a SHA-1-style compression of a counter. encryptBlock mixes those
 * tables, per block index, into the keystream buffer. The buffer, the read position byteOffset and
 * the next blockIndex are shared by update and doFinal, so calls continue one keystream until
 * doFinal resets it. engineInit must run before any update, wrap or unwrap.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class Seal extends CipherSpi {
        /**
         * The four SHA-1 round constants written as signed ints, one for each 20-step group in
         * initTable.
         */
        private static final int ROUND1_CONSTANT = 1518500249;

        private static final int ROUND2_CONSTANT = 1859775393;

        private static final int ROUND3_CONSTANT = -1894007588;

        private static final int ROUND4_CONSTANT = -899497514;

    /**
     * Index of the next keystream block; encryptBlock advances it by 4 for each 1024-byte block.
     */
    private  int blockIndex = 0;

    /**
     * Read position in keystream; 1024 means the buffer is used up, so the first byte requested
     * after init or doFinal triggers a fresh block.
     */
    private  int byteOffset = 1024;

    private  byte keystream[] = null;

        /**
         * Exception texts, decoded in the static block at the end; index 2 is also the key
         * algorithm name that engineInit requires.
         */
        private static final String[] messages;

        /**
         * 2044 keeps bits 2 through 10, giving a multiple of 4 in 0..2044, and dividing by 4
         * yields a roundKeys index in 0..511; for example 0x12345678 & 2044 is 1656, which gives
         * index 414.
         */
        private static final int INDEX_MASK = 2044;

        private  int[] keyWords = null;

        /**
         * 256 words built from initTable counter 1638; encryptBlock takes its four starting state
         * words from here, chosen by block index.
         */
        private  int[] tableA = null;

        /**
         * 256 words built from counter 819, added to or XORed into the 256 output words of each
         * block.
         */
        private  int[] tableB = null;

        /**
         * 512 words built from counter 0, looked up through INDEX_MASK during the mixing rounds.
         */
        private  int[] roundKeys = null;

    /**
     * SHA-1 round functions: choose selects each bit from y or z according to x, parity XORs all
     * three, and majority takes the bitwise majority.
     */
    private static int choose(int x, int y, int z) {
        return x & y | ~x & z;
    }

    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z) {
        return x & y | x & z | y & z;
    }

    /**
     * Takes the shift count first, which is the reverse of rotateRight's argument order.
     */
    private static int rotateLeft(int bits, int value) {
        return value << bits | value >>> 32 - bits;
    }

    private static int rotateRight(int value, int bits) {
        return value >>> bits | value << 32 - bits;
    }

    /**
     * Construction fails with SecurityException unless IBMJCE.isTrusted accepts this class.
     */
    public Seal() {
        if (!IBMJCE.isTrusted(getClass()))
            throw new SecurityException(messages[9]);
    }

    @Override
    public void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        // Only a null mode is accepted; any named mode is rejected.
        if (mode != null)
            throw new NoSuchAlgorithmException(messages[5]);
    }

    @Override
    public void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Padding can never be set, because output length always equals input length.
        throw new NoSuchPaddingException(messages[7]);
    }

    @Override
    protected int engineGetBlockSize() {
        // Zero marks a stream cipher with no block alignment.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return inputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // The position is reset before the key is checked; opmode and random go unused because
        // encryption and decryption are the same XOR.
        blockIndex = 0;
        byteOffset = 1024;
        keystream = new byte[1024];
        if (key == null)
            throw new InvalidKeyException(messages[4]);
        if (!key.getAlgorithm().equals(messages[2]))
            throw new InvalidKeyException(messages[1]);
        byte keyBytes[] = key.getEncoded();
        // Keys shorter than 20 bytes are refused; longer keys are accepted, but only their first
        // 20 bytes become the five keyWords.
        if (keyBytes.length < 20)
            throw new InvalidKeyException(messages[3]);
        keyWords = new int[5];
        for (int off = 0; off < keyWords.length; off++) {
            keyWords[off] = readLittleEndian(keyBytes, off * 4);
        }
        tableA = new int[256];
        tableB = new int[256];
        roundKeys = new int[512];
        // The tables start zeroed, so initTable's += acts as plain assignment; keyWords must be
        // set first because each compression starts from them.
        initTable(tableA, 1638);
        initTable(tableB, 819);
        initTable(roundKeys, 0);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Parameters are ignored; this overload and the next defer to the three-argument init.
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte input[], int inputOff, int inputLen) {
        byte ciphertext[] = new byte[inputLen];
        try {
            // Output is sized to inputLen, so the ShortBufferException branch is not reached from
            // here; it would return the buffer anyway.
            engineUpdate(input, inputOff, inputLen, ciphertext, 0);
            return ciphertext;
        } catch (ShortBufferException ex) {
            return ciphertext;
        }
    }

    @Override
    protected int engineUpdate(byte input[], int inputOff, int inputLen, byte output[], int outputOff)
            throws ShortBufferException {
        // Only the output room is checked here.
        if (inputLen > output.length - outputOff)
            throw new ShortBufferException(messages[8]);
        int offset = inputOff;
        int outputPos = outputOff;
        byte tempInput[] = null;
        // When input and output share an array and their ranges overlap, the input is copied first
        // so that written bytes do not overwrite unread ones; inputOff 0, outputOff 2 and length
        // 10 overlap and are copied.
        if (input == output && (inputOff == outputOff || inputOff < outputOff && outputOff < inputOff + inputLen || inputOff > outputOff && inputOff < outputOff + engineGetOutputSize(inputLen))) {
            tempInput = new byte[inputLen];
            System.arraycopy(input, inputOff, tempInput, 0, inputLen);
            input = tempInput;
            offset = 0;
        }
        for (int len = inputLen; len > 0; ) {
            // A refill happens only when the buffer is used up, so keystream left over from an
            // earlier call is consumed first.
            if (byteOffset >= 1024) {
                byteOffset = 0;
                blockIndex = encryptBlock(keystream, blockIndex);
            }
            // Each chunk is the smaller of what remains to process and what remains in the buffer:
            // with byteOffset 1000 and 50 bytes left, 24 bytes are XORed, a new block is made,
            // then 26 more bytes follow, leaving byteOffset at 26.
            int partLen = Math.min(len, 1024 - byteOffset);
            len -= partLen;
            for (; partLen-- > 0; )
                output[outputPos++] = (byte) (keystream[byteOffset++] ^ input[offset++]);

        }

        // The temporary copy holds input bytes, so it is wiped before returning.
        if (tempInput != null)
            Arrays.fill(tempInput,(byte) 0);
        return outputPos - outputOff;
    }

    @Override
    protected byte[] engineDoFinal(byte input[], int inputOff, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte output[] = null;
        try {
            output = new byte[inputLen];
            engineDoFinal(input, inputOff, inputLen, output, 0);
            return output;
        } catch (ShortBufferException ex) {
            return output;
        }
    }

    @Override
    protected int engineDoFinal(byte input[], int inputOff, int inputLen, byte output[], int outputOff)
            throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // A null input produces no output and returns early, skipping the position reset below.
        if (input == null)
            return 0;
        if (output.length - outputOff < inputLen)
            throw new ShortBufferException(messages[6]);
        int offset = inputOff;
        int outputPos = outputOff;
        byte tempInput[] = null;
        if (input == output && (inputOff == outputOff || inputOff < outputOff && outputOff < inputOff + inputLen || inputOff > outputOff && inputOff < outputOff + engineGetOutputSize(inputLen))) {
            tempInput = new byte[inputLen];
            System.arraycopy(input, inputOff, tempInput, 0, inputLen);
            input = tempInput;
            offset = 0;
        }
        for (int len = inputLen; len > 0; ) {
            if (byteOffset >= 1024) {
                byteOffset = 0;
                blockIndex = encryptBlock(keystream, blockIndex);
            }
            int partLen = Math.min(len, 1024 - byteOffset);
            len -= partLen;
            for (; partLen-- > 0; )
                output[outputPos++] = (byte) (keystream[byteOffset++] ^ input[offset++]);

        }

        // This reset makes the next operation restart at block 0 with the same tables, so every
        // message ended by doFinal is followed by one that uses the keystream from its start.
        blockIndex = 0;
        byteOffset = 1024;
        if (tempInput != null)
            Arrays.fill(tempInput,(byte) 0);
        return outputPos - outputOff;
    }

    /**
     * Stores i lowest byte first at off..off+3.
     */
    private static void writeLittleEndian(int i, byte msg[], int off) {
        msg[off] = (byte) i;
        msg[off + 1] = (byte) (i >> 8);
        msg[off + 2] = (byte)(i >> 16);
        msg[off + 3] = (byte) (i >> 24);
    }

    private static int readLittleEndian(byte msg[], int off) {
        // The top byte needs no mask because shifting it by 24 drops its sign-extension bits;
        // bytes 01 02 03 04 give 0x04030201.
        return (msg[off] & 255) + ((msg[off + 1] & 255) << 8) + ((msg[off + 2] & 255) << 16) + (msg[off + 3] << 24);
    }

    // Fills the table with SHA-1 compression outputs of a running counter under the key words
    private void initTable(int table[], int counter) {
        int tableOff = 0;
        int h0 = 0;
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        int h4 = 0;
        int f = 0;
        int k = 0;
        int w[] = new int[80];
        // Each pass yields five words, and table sizes 256 and 512 are not multiples of five, so
        // the last pass runs past the end; the caught exception ends the fill after storing what
        // fits. tableA takes 52 passes, using counters 1638 to 1689.
        while (tableOff < table.length) {
            // The 16-word block is the counter followed by zeros, and the counter advances once
            // per five output words.
            w[0] = counter++;
            for (int i = 1; i < 16; i++)
                w[i] = 0;

            // SHA-1 message schedule expansion, with a one-bit left rotation.
            for (int i = 16; i < 80; i++) {
                w[i] = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
                w[i] = rotateLeft(1, w[i]);
            }
            // The chaining state starts from the key words and not from fixed constants, and no
            // feed-forward is added at the end: the table receives the raw state after 80 steps.
            h0 = keyWords[0];
            h1 = keyWords[1];
            h2 = keyWords[2];
            h3 = keyWords[3];
            h4 = keyWords[4];
            int i;
            for (i = 0; i < 20; i++) {
                f = choose(h1, h2, h3);
                k = ROUND1_CONSTANT;
                int newH = rotateLeft(5, h0) + f + h4 + w[i] + k;
                h4 = h3;
                h3 = h2;
                h2 = rotateLeft(30, h1);
                h1 = h0;
                h0 = newH;
            }

            for (; i < 40; i++) {
                f = parity(h1, h2, h3);
                k = ROUND2_CONSTANT;
                int newH = rotateLeft(5, h0) + f + h4 + w[i] + k;
                h4 = h3;
                h3 = h2;
                h2 = rotateLeft(30, h1);
                h1 = h0;
                h0 = newH;
            }

            for (; i < 60; i++) {
                f = majority(h1, h2, h3);
                k = ROUND3_CONSTANT;
                int newH = rotateLeft(5, h0) + f + h4 + w[i] + k;
                h4 = h3;
                h3 = h2;
                h2 = rotateLeft(30, h1);
                h1 = h0;
                h0 = newH;
            }

            for (; i < 80; i++) {
                f = parity(h1, h2, h3);
                k = ROUND4_CONSTANT;
                int newH = rotateLeft(5, h0) + f + h4 + w[i] + k;
                h4 = h3;
                h3 = h2;
                h2 = rotateLeft(30, h1);
                h1 = h0;
                h0 = newH;
            }
            try {
                // An exception on any of these writes stops the fill and keeps the words already
                // stored by this pass.
                table[tableOff++] += h0;
                table[tableOff++] += h1;
                table[tableOff++] += h2;
                table[tableOff++] += h3;
                table[tableOff++] += h4;

            } catch (IndexOutOfBoundsException ex) {
                return;
            }
        }
    }

    // Generates 1024 bytes of keystream for the given block index and returns the next index
    protected int encryptBlock(byte ciphertext[], int blockIndex) {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int saved1 = 0;
        int saved2 = 0;
        int saved3 = 0;
        int saved4 = 0;

        // blockIndex steps by 4, so n2 is a multiple of 4 no larger than 252 and the four reads
        // stay inside tableA, while n1 changes every 64 blocks. For blockIndex 260, n1 is 1 and n2
        // is 4, so a is tableA[4] ^ 1 and b is tableA[5] ^ 0x01000000.
        int n1 = blockIndex / 256;
        int n2 = blockIndex % 256;
        a = tableA[n2++] ^ n1;
        b = tableA[n2++] ^ rotateRight(n1, 8);
        c = tableA[n2++] ^ rotateRight(n1, 16);
        d = tableA[n2++] ^ rotateRight(n1, 24);
        // There are four passes, but pass 2 only records d, b, a and c for later use, so the state
        // is mixed three times; the saved words depend on the first two passes.
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                saved1 = d;
                saved2 = b;
                saved3 = a;
                saved4 = c;
            } else {
                // Each word is advanced by a roundKeys entry chosen by the masked bits of the
                // previous word and then rotated right by 9.
                int newB = b + roundKeys[(a & INDEX_MASK) / 4];
                int rotatedA = rotateRight(a, 9);
                int newC = c + roundKeys[(newB & INDEX_MASK) / 4];
                b = rotateRight(newB, 9);
                int newD = d + roundKeys[(newC & INDEX_MASK) / 4];
                c = rotateRight(newC, 9);
                a = rotatedA + roundKeys[(newD & INDEX_MASK) / 4];
                d = rotateRight(newD, 9);
            }
        }

        int index = 0;
        int tableBIndex = 0;
        // The 32 x 2 iterations each emit 16 bytes and consume four tableB words, giving exactly
        // 1024 bytes and using all 256 tableB entries.
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 2; j++) {
                int p = a & INDEX_MASK;
                b += roundKeys[p / 4];
                a = rotateRight(a, 9);
                b ^= a;
                int q = b & INDEX_MASK;
                c ^= roundKeys[q / 4];
                b = rotateRight(b, 9);
                c += b;
                p = (p + c) & INDEX_MASK;
                d += roundKeys[p / 4];
                c = rotateRight(c, 9);
                d ^= c;
                q = (q + d) & INDEX_MASK;
                a ^= roundKeys[q / 4];
                d = rotateRight(d, 9);
                a += d;
                p = (p + a) & INDEX_MASK;
                b ^= roundKeys[p / 4];
                a = rotateRight(a, 9);
                q = (q + b) & INDEX_MASK;
                c += roundKeys[q / 4];
                b = rotateRight(b, 9);
                p = (p + c) & INDEX_MASK;
                d ^= roundKeys[p / 4];
                c = rotateRight(c, 9);
                q = (q + d) & INDEX_MASK;
                a += roundKeys[q / 4];
                d = rotateRight(d, 9);
                writeLittleEndian(b + tableB[tableBIndex++], ciphertext, index);
                index += 4;
                writeLittleEndian(c ^ tableB[tableBIndex++], ciphertext, index);
                index += 4;
                writeLittleEndian(d + tableB[tableBIndex++], ciphertext, index);
                index += 4;
                writeLittleEndian(a ^ tableB[tableBIndex++], ciphertext, index);
                index += 4;
                // Between iterations the state is perturbed by the saved words: saved1 and saved2
                // after the first, saved3 and saved4 after the second.
                if (j == 0) {
                    a = a + saved1;
                    b = b + saved2;
                    c = c ^ saved1;
                    d = d ^ saved2;

                    continue;
                }
                a = a + saved3;
                b = b + saved4;
                c = c ^ saved3;
                d = d ^ saved4;
            }

        }

        // Returns the index for the next block, which the caller stores back in blockIndex.
        return blockIndex + 4;
    }

    @Override
    protected int engineGetKeySize(Key key)
            throws InvalidKeyException {
        // The size in bits of the whole encoding, for example 160 for 20 bytes, even though
        // engineInit uses only the first 20 bytes.
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte wrapped[] = null;
        try {
            // Wrapping runs doFinal on the key's encoding, so it starts at block 0 and resets the
            // position afterwards; an empty or null encoding is refused.
            byte encoded[] = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(messages[0]);
            wrapped = engineDoFinal(encoded, 0, encoded.length);
            return wrapped;
        } catch (BadPaddingException ex) {
        }
        // A BadPaddingException caught above leads to a null result instead of an exception.
        return wrapped;
    }

    @Override
    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte encodedKey[];
        try {
            // Decryption is the same XOR, so doFinal recovers the encoding; both declared
            // exceptions are turned into InvalidKeyException.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ex) {
            throw new InvalidKeyException();
        }
        Key key = null;
        // The key type picks which ConstructKeys method builds the key from the bytes; an unknown
        // type returns null.
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY:
                key = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;

            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
                break;

            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;

            default:
                break;
        }
        return key;
    }

    static {
        String[] encodedStrings = new String[10];
        encodedStrings[0] = "";
        encodedStrings[1] = "";
        encodedStrings[2] = "";
        encodedStrings[3] = "";
        encodedStrings[4] = "";
        encodedStrings[5] = "";
        encodedStrings[6] = "";
        encodedStrings[7] = "";
        encodedStrings[8] = "";
        encodedStrings[9] = "";
        String[] decodedStrings = new String[encodedStrings.length];
        // Each message string is unmasked by XORing every character with one of five values picked
        // by its position modulo 5, then interned.
        for (int index = 0; index < encodedStrings.length; index++) {
            char[] localChars = encodedStrings[index].toCharArray();
            for (int localIndex = 0; localIndex < localChars.length; localIndex++) {
                int mask = 0;
                switch (localIndex % 5) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                localChars[localIndex] = (char) (localChars[localIndex] ^ mask);
            }

            decodedStrings[index] = (new String(localChars)).intern();
        }

        messages = decodedStrings;
    }
}
