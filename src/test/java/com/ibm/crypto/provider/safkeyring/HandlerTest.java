/*
 * Checks that, with the handler package set, a safkeyring URL parses its owner as the host and its
 * ring as the path, and opens a KeyringConnection bound to that URL.
 */
package com.ibm.crypto.provider.safkeyring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLConnection;

import org.junit.jupiter.api.Test;

class HandlerTest {

    @Test
    void safkeyringUrlCarriesOwnerAndRingToItsConnection() throws Exception {
        // URL looks for handlers as <package>.<protocol>.Handler, so this prefix leads to
        // com.ibm.crypto.provider.safkeyring.Handler. It must be set before the first safkeyring
        // URL is built.
        System.setProperty("java.protocol.handler.pkgs", "com.ibm.crypto.provider");
        URL url = new URL("safkeyring://OWNER/RING");
        assertEquals("OWNER", url.getHost());
        assertEquals("/RING", url.getPath());
        URLConnection connection = url.openConnection();
        assertInstanceOf(KeyringConnection.class, connection);
        // openConnection does not connect, so no key ring is read by this test.
        assertSame(url, connection.getURL());
    }
}
