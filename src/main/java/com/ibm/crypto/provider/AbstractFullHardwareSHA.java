package com.ibm.crypto.provider;

import com.ibm.jit.crypto.JITFullHardwareDigest;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public abstract class AbstractFullHardwareSHA extends MessageDigestSpi implements Cloneable {
	// size of the internal buffer handed to the hardware digest in one call
	final static private int BUFFER_SIZE = 3840;
	
	private final int digestLength;
	private final byte[] initialState;
	protected String algorithm;
	private JITFullHardwareDigest hardwareDigest;
	
	private byte[] buffer;
	private int bufferLength;
	private long byteCount;
	
    private static final boolean hardwareSupported;
    static {
        boolean found = false;
        try {
            Class<?> cls = Class.forName(decode(""));
            if (cls != null)
                found = true;
        } catch (Exception e) {
            // class not available, hardware support stays off
        }
        hardwareSupported = found;
    }	
	
	protected AbstractFullHardwareSHA(String algorithm, int digestLength, byte[] initialState) {
		super();
		this.digestLength = digestLength;
		this.initialState = initialState;
		this.algorithm = algorithm;
		this.hardwareDigest = JITFullHardwareDigest.getDigest(this.algorithm);
		resetState();
	}
	
	// Note that this method must reset everything except the algorithm that does the digest
	private void resetState() {
		hardwareDigest.init(initialState);
		byteCount = 0;
		buffer = new byte[BUFFER_SIZE];
		bufferLength = 0;
	}
	
	@Override
	protected void engineReset() {
		resetState();
	}
	
	@Override
	protected int engineGetDigestLength() {
		return digestLength;
	}
	
	protected abstract int getBlockLength();

	@Override
	protected synchronized void engineUpdate(byte b) {
		if ( bufferLength >= BUFFER_SIZE ) {
			hardwareDigest.update(buffer, BUFFER_SIZE, 0);
			bufferLength = 0;
		}
		buffer[bufferLength++] = b;
		byteCount++;
	}
	
	@Override
	protected synchronized void engineUpdate(byte[] b, int offset, int len) {
		if ( len <= 0 ) {
			return;
		}

		int currentOffset = offset;
		int workingLen = bufferLength + len;
		int blockLength = this.getBlockLength();
		// No need to do any work if the total working length hasn't grown past the current size of the internal buffer.
		// Otherwise a partly filled buffer is topped up and digested first, and whole blocks are then consumed directly from the input array.
		while ( workingLen > BUFFER_SIZE ) {
			// set default list of bytes to digest
			int bytesToConsume = BUFFER_SIZE;
			int consumeOffset = 0;
			byte[] toConsume = buffer;

			if ( bufferLength == 0 ) {
				// This is an easy case, we haven't had anything to preserve
				bytesToConsume = (workingLen / blockLength )  * blockLength;
				consumeOffset = currentOffset;
				toConsume = b;
			} else {
				System.arraycopy(b, currentOffset, buffer, bufferLength, BUFFER_SIZE - bufferLength );
			}
			hardwareDigest.update(toConsume, bytesToConsume, consumeOffset);

			workingLen -= bytesToConsume;
			currentOffset += bytesToConsume - bufferLength;
			bufferLength = 0;
		}
		System.arraycopy(b, currentOffset, buffer, bufferLength, workingLen - bufferLength );
		bufferLength = workingLen;
		byteCount += len;
	}
	
	@Override
	protected byte[] engineDigest() {
		byte[] newDigest = new byte[digestLength];
		hardwareDigest.digestFinal(buffer, bufferLength, 0, byteCount);
		hardwareDigest.getState(newDigest, 0, digestLength);
        resetState();
		return newDigest;
	}
	
	@Override
	protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
		if (len < digestLength)
			throw new DigestException(stringTable[0]);
		if (buf.length - offset < digestLength)
			throw new DigestException(stringTable[1]);
		hardwareDigest.digestFinal(buffer, bufferLength, 0, byteCount);
		hardwareDigest.getState(buf, offset, digestLength);
        resetState();
        return(digestLength);
	}
	
	@Override
	public Object clone() {
		AbstractFullHardwareSHA copy = null;
		try {
			copy = (AbstractFullHardwareSHA)super.clone();
			copy.buffer = buffer.clone();
			copy.bufferLength = bufferLength;
			copy.hardwareDigest = JITFullHardwareDigest.getDigest(this.algorithm);
			byte[] currentState = new byte[this.initialState.length];
			hardwareDigest.getState(currentState, 0, currentState.length );
			copy.hardwareDigest.init(currentState);
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			// this should never happen
		}
		return copy;
	}

    public static boolean isSupportedByHardware(String algorithmName) {
        return ( hardwareSupported && JITFullHardwareDigest.isSupportedByHardware(algorithmName));
    }

    // strings are stored XOR-masked with a five-value key
    private static final String[] stringTable;
    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        stringTable = strings;
    }

    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int size = cs.length;
        for (int idx = 0; size > idx; ++idx) {
            char c = cs[idx];
            int off;
            switch (idx%5) {
                case  0:
                    off = 116;
                    break;
                case  1:
                    off = 47;
                    break;
                case  2:
                    off = 30;
                    break;
                case  3:
                    off = 72;
                    break;
                default:
                    off = 43;
            }
            cs[idx] = (char) (c ^ off);
        }
        return (new String(cs)).intern();
    }
}
