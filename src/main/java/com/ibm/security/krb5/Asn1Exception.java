/*
 * Kerberos exception for ASN.1 errors that carries the given error type with a fixed message.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = -1976048972908891791L;
    private static final String message = "";

    public Asn1Exception(int errType) {
        super(message, errType);
    }

}
