package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCredentials;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

// Builds an AS-REQ, sends, and process the reply.
// A caller can build an KrbAsReqBuilder via a private key (keytab) or
// password.
public class KrbAsReqBuilder {

    private KDCOptions options;
    private PrincipalName principal;
    private PrincipalName target;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    // only one of the keys is used
    private final char[] password;
    private final KeyTab keyTab;
    private PAData[] preAuthData;
    int[] eTypes;
    private KrbAsReq request;
    private KrbAsRep response;

    private static Krb5Debug debug;

    private State state;

    // setting and state change

    private void setPrincipal(PrincipalName princ) throws KrbException {
        this.principal = princ;
        state = State.INIT;
    }

    // ctors

    public KrbAsReqBuilder(PrincipalName princ, KeyTab ktab)
            throws KrbException {
        setPrincipal(princ);
        this.keyTab = ktab;
        this.password = null;
    }

    public KrbAsReqBuilder(PrincipalName princ, char[] pass)
            throws KrbException {
        setPrincipal(princ);
        this.password = pass.clone();
        this.keyTab = null;
    }

    public EncryptionKey[] getKeys(boolean retrieve) throws KrbException {
        checkState(retrieve ? State.REQ_OK : State.INIT, strings[8]);
        if (password != null) {
            int[] eTypes = EType.parseEtypes(strings[9]);
            EncryptionKey[] result = new EncryptionKey[eTypes.length];
            String s2s = null;
            try {
                for (int i = 0; i < eTypes.length; i++) {
                    PAData.SaltAndParams snp = PAData.getSaltAndParams(eTypes[i],
                            preAuthData);
                    if (snp == null)
                        continue;
                    if (eTypes[i] == 23) {
                        // the RC4-HMAC salt is not taken as the default salt
                    } else if (snp.salt != null) {
                        s2s = snp.salt;
                    }
                    result[i] = EncryptionKey.acquireSecretKey(principal,
                            password, eTypes[i], snp);
                }

                if (s2s == null) {
                    s2s = principal.getSalt();
                }
                for (int i = 0; i < eTypes.length; i++) {
                    if (result[i] == null) {
                        result[i] = EncryptionKey.acquireSecretKey(password,
                                s2s, eTypes[i], null);
                    }
                }
            } catch (IOException ioe) {
                KrbException ke = new KrbException(909);
                ke.initCause(ioe);
                throw ke;
            }
            return result;
        } else {
            I18NException.throwIllegalStateException(strings[7]);
        }
        return null;
    }

    public void setOptions(KDCOptions new_options) {
        checkState(State.INIT, strings[13]);
        options = new_options;
    }

    public void setTarget(PrincipalName new_target) {
        checkState(State.INIT, strings[3]);
        target = new_target;
    }

    public void setAddresses(HostAddresses new_addresses) {
        checkState(State.INIT, strings[12]);
        addresses = new_addresses;
    }

    private KrbAsReq buildRequest(EncryptionKey key)
            throws KrbException, IOException {
        int[] eTypes;
        if (password != null) {
            eTypes = EType.parseEtypes(strings[4]);
        } else {
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab,
                    principal);
            eTypes = EType.parseEtypes(strings[5], keys);
            // Don't need the keys anymore
            for (EncryptionKey k : keys) {
                k.destroy();
            }
        }
        return new KrbAsReq(key, options, principal, target, startTime, endTime,
                renewTill, eTypes, addresses);
    }

    private KrbAsReqBuilder processResponse()
            throws KrbException, Asn1Exception, IOException {
        if (keyTab != null) {
            response.decrypt(keyTab, request, principal);
        } else {
            response.decrypt(password, request, principal);
        }
        if (response.getPAData() == null) {
            return this;
        }
        if (preAuthData == null || preAuthData.length == 0) {
            preAuthData = response.getPAData();
        } else {
            int extra = response.getPAData().length;
            if (extra > 0) {
                int oldLen = preAuthData.length;
                preAuthData = Arrays.copyOf(
                        preAuthData, preAuthData.length + extra);
                System.arraycopy(response.getPAData(), 0,
                        preAuthData, oldLen, extra);
            }
        }
        return this;
    }

    private KrbAsReqBuilder sendRequest()
            throws KrbException, IOException {
        EncryptionKey pakey = null;
        boolean tried = false;
        KdcComm comm = new KdcComm(principal.getRealmAsString());
        while (true) {
            try {
                request = buildRequest(pakey);
                byte[] asreq_bytes = request.encode();
                byte[] reply = comm.send(asreq_bytes);
                response = new KrbAsRep(reply);
                return this;
            } catch (KrbException ke) {
                if (!tried) {
                    switch (ke.returnCode()) {
                    case 24:
                    case 25: {
                        // retry once with a key for the etype the KDC prefers
                        debug.out(4, strings[2]);
                        tried = true;
                        KRBError err = ke.getError();
                        int eType = PAData.getPreferredEType(err.getPA(),
                                EType.parseEtypes(strings[1])[0]);
                        if (password == null) {
                            EncryptionKey[] keys
                                    = Krb5Util.keysFromJavaxKeyTab(
                                            this.keyTab, principal);
                            pakey = EncryptionKey.findKey(eType, keys);
                            if (pakey != null) {
                                pakey = (EncryptionKey) pakey.clone();
                            }
                            for (EncryptionKey k : keys) {
                                k.destroy();
                            }
                        } else {
                            pakey = EncryptionKey.acquireSecretKey(
                                    principal, password, eType,
                                    PAData.getSaltAndParams(eType, err.getPA()));
                        }
                        preAuthData = err.getPA();
                    }
                    continue;
                    default:
                        throw ke;
                    }
                }
                throw ke;
            }
        }
    }

    public KrbAsReqBuilder action()
            throws KrbException, Asn1Exception, IOException {
        checkState(State.INIT, strings[10]);
        state = State.REQ_OK;
        return sendRequest().processResponse();
    }

    public Credentials getCreds() throws Exception {
        checkState(State.REQ_OK, strings[6]);
        return response.getCreds();
    }

    public CCredentials getCCreds() {
        checkState(State.REQ_OK, strings[11]);
        return response.getCCreds();
    }

    public void destroy() {
        state = State.DESTROYED;
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }

    private void checkState(State s, String msg) {
        if (state != s) {
            I18NException.throwIllegalStateException(msg,
                    new String[] { s + strings[0] });
        }
    }

    private static final String[] strings;
    static {
        String[] arr = new String[16];
        String[] s = arr;
        int i = 0;
        String string = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = string.toCharArray();
            int pos = 0;
            // each string is XOR-masked with a repeating five-character key
            do {
                chars[pos] = (char) (chars[pos] ^ ((char) (pos % 5) != '\0' ? ((char) (pos % 5) != '\u0001' ? ((char) (pos % 5) != '\u0002' ? ((char) (pos % 5) != '\u0003' ? '#' : '^') : '|') : 'K') : 'h'));
                ++pos;
            } while (pos < chars.length);
            final String value = new String(chars).intern();
            switch (current) {
            case 0:
                s[i] = value;
                s = arr;
                i = 2;
                string = "";
                state = 1;
                continue;
            case 1:
                s[i] = value;
                s = arr;
                i = 3;
                string = "";
                state = 2;
                continue;
            case 2:
                s[i] = value;
                s = arr;
                i = 4;
                string = "";
                state = 3;
                continue;
            case 3:
                s[i] = value;
                s = arr;
                i = 5;
                string = "";
                state = 4;
                continue;
            case 4:
                s[i] = value;
                s = arr;
                i = 6;
                string = "";
                state = 5;
                continue;
            case 5:
                s[i] = value;
                s = arr;
                i = 7;
                string = "";
                state = 6;
                continue;
            case 6:
                s[i] = value;
                s = arr;
                i = 8;
                string = "";
                state = 7;
                continue;
            case 7:
                s[i] = value;
                s = arr;
                i = 9;
                string = "";
                state = 8;
                continue;
            case 8:
                s[i] = value;
                s = arr;
                i = 10;
                string = "";
                state = 9;
                continue;
            case 9:
                s[i] = value;
                s = arr;
                i = 11;
                string = "";
                state = 10;
                continue;
            case 10:
                s[i] = value;
                s = arr;
                i = 12;
                string = "";
                state = 11;
                continue;
            case 11:
                s[i] = value;
                s = arr;
                i = 13;
                string = "";
                state = 12;
                continue;
            case 12:
                s[i] = value;
                s = arr;
                i = 14;
                string = "";
                state = 13;
                continue;
            case 13:
                s[i] = value;
                s = arr;
                i = 15;
                string = "";
                state = 14;
                continue;
            case 14:
                s[i] = value;
                strings = arr;
                debug = new Krb5Debug(strings[14]
                        + Thread.currentThread().getName() + strings[15]);
                break;
            default:
                s[i] = value;
                s = arr;
                i = 1;
                string = "";
                state = 0;
                continue;
            }
            break;
        }
    }
}
