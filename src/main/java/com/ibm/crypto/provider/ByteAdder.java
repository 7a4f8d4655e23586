package com.ibm.crypto.provider;

/**
* Utility Class
*/
public class ByteAdder  {
    
	/** Calculates the sum of a list of byte[]s
	 *  @exception IllegalStateException if the sum is larger than a long can handle */
    public static byte[] add(int len, byte[]... li) {
    	
    	byte retVal[] = new byte[len];
    	long carry = 0;
    	int i, j;
		for(i=0; i<len; i++) {
			for(j=0; j<li.length; j++) {
				if(li[j] != null && li[j].length > i)
					if(carry > (carry += li[j][li[j].length - 1 - i] & 0xFF))
						throw new IllegalStateException(overflowMessage);
			}
			retVal[len - 1 - i] = (byte) carry;
			carry >>= 8;
		}
		return retVal;
    }
    
    private ByteAdder() {}
    
    private static final String overflowMessage;
    
    static {
    	String[] temp_strings = new String[]{
				""
		};
    	char[] t;
    	char[] hashKey = new char[]{0x2E, 0x4C, 0x1B, 0x3D, 0x74};
    	for(int i = 0; i < temp_strings.length; i++) {
    		t = temp_strings[i].toCharArray();
    		for(int j = 0, len = t.length; j<len; t[j] = (char) ((int)t[j]^(int)hashKey[j++%hashKey.length])) {/*empty*/}
    		temp_strings[i] = new String(t).intern();
    	}
    	overflowMessage = temp_strings[0];
    }
}
