/*
 * Opens one RACFInputStream for the owner and ring named in a safkeyring URL, and returns that
 * same stream on every getInputStream call.
 */
package com.ibm.crypto.provider.safkeyring;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import com.ibm.crypto.provider.RACFInputStream;

/**
 * The connection to the RACF key ring that a safkeyring URL names: the owner is its host, the ring
 * its path.
 */
public class KeyringConnection extends URLConnection {

    private InputStream stream = null;

    KeyringConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        if (!connected) {
            stream = new RACFInputStream(url.getHost(), url.getPath().substring(1), null);
            // connected is set only after the stream opens, so a failed open can be retried by
            // calling connect again.
            connected = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // connect does nothing once connected is set, so repeated calls return the same stream.
        connect();
        return stream;
    }
}
