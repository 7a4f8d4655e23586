/*
 * Holds one trusted certificate's alias, owner, date and certificate as open package fields.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of a key ring.
 */
class TrustedCertEntry {

    String alias;

    String certOwner;

    Date date;

    X509Certificate cert;
}
