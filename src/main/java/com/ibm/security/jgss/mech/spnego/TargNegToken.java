/*
 * Builds, serializes and parses the SPNEGO target reply token, whose four optional parts are a
 * result, a chosen mechanism, a response token and a MIC, held in context-specific tags [0] to [3]
 * of a DER sequence. One constructor takes the values directly; the other reads a DER stream
 * through parse, which fills only the fields present. encode writes the non-null fields back in
 * tag order, and toString renders them for debug output. When GSSUtil.useMSInterop() is true, a
 * received MIC is dropped, and an outgoing token with no MIC repeats the response token in the MIC
 * slot.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {

    /**
     * Values carried in negResult; encode writes them as a DER ENUMERATED, so ACCEPT_INCOMPLETE
     * becomes enumerated 1 inside tag [0].
     */
    public static final int ACCEPT_COMPLETE = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    /**
     * Each field is null when the token omits it; encode skips null fields and parse leaves absent
     * ones null.
     */
    private Integer negResult;
    private Oid supportedMech;
    private byte[] responseToken;
    private byte[] mechListMIC;

    private static Debug debug = new Debug();

    /**
     * Read once per instance, so debug output follows the setting in force when the token was
     * constructed.
     */
    private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);

    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    public TargNegToken(Integer negResult, Oid supportedMech,
            byte[] responseToken, byte[] mechListMIC) {

        this.negResult = negResult;
        this.supportedMech = supportedMech;

        // Arrays are cloned so that later changes to the caller's buffers don't alter the token; a
        // null argument leaves the field null.
        if (responseToken != null) {
            this.responseToken = responseToken.clone();
        }

        if (mechListMIC != null) {
            this.mechListMIC = mechListMIC.clone();
        }
    }

    public TargNegToken(DerInputStream targNegToken)
            throws IOException, GSSException {

        parse(targNegToken);
    }

    private void parse(DerInputStream targNegToken)
            throws IOException, GSSException {

        int tag;

        // Get an array of ContextSpecific tagged values
        DerValue[] tmpToken = targNegToken.getSequence(3);

        // An empty sequence leaves every field null, and a repeated tag overwrites the earlier
        // value.
        if (tmpToken.length > 0) {
            for (int i = 0; i < tmpToken.length; i++) {
                // Masking keeps the low five bits, which hold the tag number, so a constructed
                // context-specific byte 0xA2 gives 0xA2 & 0x1f = 2.
                tag = tmpToken[i].getTag() & 0x1f;
                switch (tag) {
                case 0:
                    negResult = Integer.valueOf(
                            (tmpToken[i].getData().getEnumerated()).
                            intValue());
                    break;
                case 1:
                    supportedMech =
                            new Oid((tmpToken[i].getData().getOID()).
                            toString());
                    break;
                case 2:
                    responseToken =
                            tmpToken[i].getData().getOctetString();
                    break;
                case 3:
                    // In MS interop mode a received MIC is ignored and mechListMIC stays null,
                    // matching encode, which may put the response token in that slot.
                    if (!GSSUtil.useMSInterop()) {
                        mechListMIC =
                            tmpToken[i].getData().getOctetString();
                        if (debugOn) {
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      messages[0] + toHex(mechListMIC));
                        }
                    }
                    break;
                // Any tag number above 3 makes the whole parse fail.
                default:
                    throw new IOException(messages[1]);
                }
            }
        }
    }

    /**
     * Each present field is DER-encoded, wrapped in its constructed [n] tag and collected in the
     * order 0 to 3, then written as one sequence; if every field is null, the result is an empty
     * sequence.
     */
    public byte[] encode()
            throws IOException {

        ArrayList tmpToken = new ArrayList();

        /**
         * Encode negResult
         */
        if (negResult != null) {

            DerOutputStream temp = new DerOutputStream();

            // The Integer goes through its decimal string to build the BigInteger that
            // putEnumerated takes.
            temp.putEnumerated(new BigInteger(negResult.toString()));

            tmpToken.add(
                    new DerValue(DerValue.createTag((byte)0x80, true, (byte)0),
                            temp.toByteArray()));
        }

        /**
         * Encode supportedMech
         */
        if (supportedMech != null) {

            DerOutputStream temp = new DerOutputStream();

            temp.putOID(new ObjectIdentifier(supportedMech.toString()));

            tmpToken.add(
                    new DerValue(DerValue.createTag((byte)0x80, true, (byte)1),
                            temp.toByteArray()));
        }

        /**
         * Encode responseToken
         */
        if (responseToken != null) {

            DerOutputStream temp = new DerOutputStream();

            temp.putOctetString(responseToken);

            tmpToken.add(
                    new DerValue(DerValue.createTag((byte)0x80, true, (byte)2),
                            temp.toByteArray()));
        }

        /**
         * Encode mechListMIC
         */
        if (mechListMIC != null) {

            DerOutputStream temp = new DerOutputStream();

            temp.putOctetString(mechListMIC);

            tmpToken.add(
                    new DerValue(DerValue.createTag((byte)0x80, true, (byte)3),
                            temp.toByteArray()));

        } else if (GSSUtil.useMSInterop()) {

            // In MS interop mode, the responseToken is also sent in the
            // mechListMIC slot when no MIC is present.
            if (responseToken != null) {

                if (debugOn) {
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              messages[8]);
                }

                DerOutputStream temp = new DerOutputStream();

                temp.putOctetString(responseToken);

                tmpToken.add(new DerValue(DerValue.createTag(
                        (byte)0x80, true, (byte)3), temp.toByteArray()));
            }
        }

        /**
         * Output the array tagged TargNegToken
         */
        DerValue[] targNegToken = new DerValue[tmpToken.size()];
        // The list keeps insertion order, so the output sequence lists the fields in tag order.
        tmpToken.toArray(targNegToken);

        DerOutputStream temp = new DerOutputStream();
        temp.putSequence(targNegToken);

        return temp.toByteArray();
    }

    public Integer getNegResult() {
        return negResult;
    }

    public Oid getSupportedMech() {
        return supportedMech;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller's changes alter this token.
     */
    public byte[] getResponseToken() {
        return responseToken;
    }

    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    @Override
    public String toString() {
        // Only non-null fields are appended, with byte arrays shown as hex dumps, between a fixed
        // header and trailer.
        StringBuffer targToken = new StringBuffer();

        targToken.append(messages[2]);

        if (negResult != null) {
            targToken.append(messages[3] + negResult.toString());
        }
        if (supportedMech != null) {
            targToken.append(messages[5] + supportedMech.toString());
        }
        if (responseToken != null) {
            targToken.append(messages[6] + toHex(responseToken));
        }
        if (mechListMIC != null) {
            targToken.append(messages[4] + toHex(mechListMIC));
        }

        targToken.append(messages[7]);

        return targToken.toString();
    }

    /**
     * Uses the shared static encoder, for both debug output and toString.
     */
    private String toHex(byte[] data) {
        return (hexEncoder.encode(data)).toString();
    }

    private static final String[] messages = new String[] { "", "", "", "", "", "", "", "", "" };
}
