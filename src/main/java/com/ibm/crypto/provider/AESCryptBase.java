/*
 * Tells the AES key classes whether a byte length is an allowed key size.
 */
package com.ibm.crypto.provider;

/**
 * Base of the AES engines.
 */
abstract class AESCryptBase {

    /*
     * AES takes keys of 16, 24 or 32 bytes.
     */
    static boolean isKeySizeValid(int len) {
        return len == 16 || len == 24 || len == 32;
    }
}
