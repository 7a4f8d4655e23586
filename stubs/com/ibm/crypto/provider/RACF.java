/*
 * Stand-in for z/OS RACF's key ring service, which runs only on z/OS. It serves the key ring RING of
 * the user OWNER from the key store file <dir>/OWNER/RING.p12, where <dir> is the system property
 * racf.keyrings and the file's password the system property racf.keyrings.password (empty if unset).
 */
package com.ibm.crypto.provider;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Hashtable;

class RACF {

    private final Hashtable<String, RACFObject> records = new Hashtable<>();

    private boolean debug = false;

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    /*
     * Reads every record of the ring, whatever the selector, and returns RACF's return code: 0.
     */
    int getRecords(String owner, String selector, String ring) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("racf.keyrings.password", "").toCharArray();
        File file = new File(new File(System.getProperty("racf.keyrings", "."), owner), ring + ".p12");
        KeyStore store = KeyStore.getInstance(file, password);
        records.clear();
        for (String label : Collections.list(store.aliases())) {
            Key key = store.isKeyEntry(label) ? store.getKey(label, password) : null;
            byte[] encoded = key == null ? null : key.getEncoded();
            String algorithm = key == null ? "" : key.getAlgorithm();
            int keyType = algorithm.equals("RSA") ? 1 : algorithm.equals("DSA") ? 4 : algorithm.equals("EC") ? 7 : 0;
            records.put(label, new RACFObject(store.getCertificate(label).getEncoded(), key == null ? 2 : 8, owner,
                    encoded == null ? 0 : encoded.length, keyType, encoded));
            if (debug) {
                System.err.println("RACF " + owner + "/" + ring + ": " + label);
            }
        }
        return 0;
    }

    Hashtable<String, RACFObject> getRACFHashtable() {
        return records;
    }
}
