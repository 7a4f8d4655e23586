/*
 * Runs AES block encryption, decryption and key expansion through a hardware helper object, and
 * chains 16-byte blocks in CBC mode over an int key schedule. The static initializer decides
 * support by looking up a class by name, gets the helper only when that lookup succeeds, and
 * records the native byte order. cryptBlock and both CBC methods use the helper without checking
 * it, so they rely on support having been confirmed, which isAESSupportedByHardware reports.
 */
package com.ibm.crypto.provider;

import com.ibm.jit.crypto.JITAESCryptInHardware;

import java.nio.ByteOrder;

class AESCryptInHardware extends AESCryptBase implements GcmAlgorithmParams {
    /**
     * Null when the class lookup in the static initializer fails.
     */
    private static final JITAESCryptInHardware hardware;
    private static final boolean supported;
    /**
     * Passed to every long read and write. CBC only XORs, and each value is read and written back
     * in the same order, so every byte still meets its partner whatever the platform order.
     */
    private static final boolean bigEndian;

    @Override
    protected void initKey(final boolean decrypt) {
        // Rounds follow the key length in 32-bit words: 16 bytes give 4 words and 10 rounds, 24
        // bytes give 6 and 12, and any other length gives 14. The schedule is twice the
        // 4*(rounds+1) words of one AES schedule, e.g. 2*44 = 88 ints for 10 rounds.
        final int keyWords = this.keyBytes.length / 4;
        final int rounds = (keyWords == 4) ? 10 : ((keyWords == 6) ? 12 : 14);
        this.expandedKey = new int[2 * (4 * (rounds + 1))];
        AESCryptInHardware.hardware.expandAESKeyInHardware(this.keyBytes, this.expandedKey, rounds);
    }

    @Override
    protected void cryptBlock(final boolean encrypt, final byte[] in, final int inOff, final byte[] out, final int outOff) {
        // The round count is recovered from the schedule size, reversing initKey: 88 / 2 / 4 - 1 =
        // 10.
        AESCryptInHardware.hardware.doAESInHardware(in, inOff, 16, out, outOff, this.expandedKey, this.expandedKey.length / 2 / 4 - 1, encrypt);
    }

    protected static final void cbcDecrypt(final byte[] in, int inOff, final byte[] out, int outOff, final int len, final byte[] iv, final int[] key) {
        // Loops in whole 16-byte blocks, so len is expected to be a multiple of 16. Each block is
        // decrypted, then XORed with the previous ciphertext block, starting with the IV.
        // key.length / 8 - 1 gives the same round count as cryptBlock.
        final int end = outOff + len;
        long chainHigh = ByteArrayUnmarshaller.readLong(iv, 0, AESCryptInHardware.bigEndian);
        long chainLow = ByteArrayUnmarshaller.readLong(iv, 8, AESCryptInHardware.bigEndian);
        while (outOff < end) {
            AESCryptInHardware.hardware.doAESInHardware(in, inOff, 16, out, outOff, key, key.length / 8 - 1, false);
            ByteArrayMarshaller.writeLong(ByteArrayUnmarshaller.readLong(out, outOff, AESCryptInHardware.bigEndian) ^ chainHigh, out, outOff, AESCryptInHardware.bigEndian);
            ByteArrayMarshaller.writeLong(ByteArrayUnmarshaller.readLong(out, outOff + 8, AESCryptInHardware.bigEndian) ^ chainLow, out, outOff + 8, AESCryptInHardware.bigEndian);
            // The next chain value is taken from the input ciphertext, read after the output block
            // has been written.
            chainHigh = ByteArrayUnmarshaller.readLong(in, inOff, AESCryptInHardware.bigEndian);
            chainLow = ByteArrayUnmarshaller.readLong(in, inOff + 8, AESCryptInHardware.bigEndian);
            inOff += 16;
            outOff += 16;
        }
        // Writing the last ciphertext block back into iv lets a later call continue the same
        // chain.
        ByteArrayMarshaller.writeLong(chainHigh, iv, 0, AESCryptInHardware.bigEndian);
        ByteArrayMarshaller.writeLong(chainLow, iv, 8, AESCryptInHardware.bigEndian);
    }

    protected static final void cbcEncrypt(final byte[] in, int inOff, final byte[] out, int outOff, final int len, final byte[] iv, final int[] key) {
        final int end = inOff + len;
        long chainHigh = ByteArrayUnmarshaller.readLong(iv, 0, AESCryptInHardware.bigEndian);
        long chainLow = ByteArrayUnmarshaller.readLong(iv, 8, AESCryptInHardware.bigEndian);
        // Plaintext is XORed with the chain into out and then encrypted in place in out, so the
        // ciphertext is both the output and the next chain value.
        while (inOff < end) {
            ByteArrayMarshaller.writeLong(ByteArrayUnmarshaller.readLong(in, inOff, AESCryptInHardware.bigEndian) ^ chainHigh, out, outOff, AESCryptInHardware.bigEndian);
            ByteArrayMarshaller.writeLong(ByteArrayUnmarshaller.readLong(in, inOff + 8, AESCryptInHardware.bigEndian) ^ chainLow, out, outOff + 8, AESCryptInHardware.bigEndian);
            AESCryptInHardware.hardware.doAESInHardware(out, outOff, 16, out, outOff, key, key.length / 8 - 1, true);
            chainHigh = ByteArrayUnmarshaller.readLong(out, outOff, AESCryptInHardware.bigEndian);
            chainLow = ByteArrayUnmarshaller.readLong(out, outOff + 8, AESCryptInHardware.bigEndian);
            inOff += 16;
            outOff += 16;
        }
        // iv ends up holding the last ciphertext block, ready for the next call.
        ByteArrayMarshaller.writeLong(chainHigh, iv, 0, AESCryptInHardware.bigEndian);
        ByteArrayMarshaller.writeLong(chainLow, iv, 8, AESCryptInHardware.bigEndian);
    }

    public static final boolean isAESSupportedByHardware() {
        // Checking supported first keeps the null helper from being used when the class lookup
        // failed.
        return AESCryptInHardware.supported && AESCryptInHardware.hardware.isAESSupportedByHardware();
    }

    static {
        // Unmask the XOR-encoded class name that signals hardware support
        final char[] chars = "".toCharArray();
        // Each char is XORed with one of five masks chosen by its position mod 5, and the result
        // is interned.
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 108;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        final String className = new String(chars).intern();
        boolean found;
        try {
            // Class.forName returns a class or throws, so found is true exactly when loading
            // succeeds; any Exception, such as ClassNotFoundException, counts as unsupported.
            found = (Class.forName(className) != null);
        }
        catch (Exception ex) {
            found = false;
        }
        supported = found;
        // The helper is fetched only when supported, leaving it null otherwise.
        hardware = (supported ? JITAESCryptInHardware.getCrypto() : null);
        bigEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
    }
}
