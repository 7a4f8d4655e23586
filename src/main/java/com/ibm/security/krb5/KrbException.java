package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {

    private static final long serialVersionUID = 2128533996461728859L;

    private int returnCode;

    private String message;

    private KRBError krbError = null;

    private String className;

    protected KrbException(String className, int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, String key, Object[] args) {
        this(key, args);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, int returnCode, String key,
            Object[] args) {
        this(returnCode, key, args);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, String msg, boolean isRawText) {
        this(msg, isRawText);
        if (className != null) {
            this.className = className;
        }
    }

    public KrbException(String key, Object[] args) {
        this.className = strings[6];
        if (key != null) {
            PropertyResource pr
                    = PropertyResource.getExceptionInstance();
            if (args != null) {
                message = pr.getFormattedString(key, args);
            } else {
                message = pr.getString(key);
            }
        }
    }

    public KrbException(int returnCode) {
        this.className = strings[7];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
    }

    public KrbException(int returnCode, KRBError krbError) {
        this.className = strings[5];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
        this.krbError = krbError;
    }

    public KrbException(int returnCode, String key, Object[] args) {
        this(key, args);
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String text, boolean isRawText) {
        this.className = strings[0];
        if (isRawText) {
            this.message = text;
        } else {
            PropertyResource pr
                    = PropertyResource.getExceptionInstance();
            this.message = pr.getString(text);
        }
        this.returnCode = returnCode;
    }

    public KrbException(String text, boolean isRawText) {
        this.className = strings[8];
        if (isRawText) {
            this.message = text;
        } else {
            PropertyResource pr
                    = PropertyResource.getExceptionInstance();
            this.message = pr.getString(text);
        }
    }

    public KrbException(String key, Object[] args,
            I18NResource inResource) {
        this.className = strings[2];
        if (key != null && inResource != null) {
            if (args != null) {
                message = inResource.getFormattedString(key, args);
            } else {
                message = inResource.getString(key);
            }
        }
    }

    public KrbException(int returnCode, String key, Object[] args,
            I18NResource inResource) {
        this(key, args, inResource);
        this.returnCode = returnCode;
    }

    protected KrbException(String className, int returnCode,
            String details) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(this.message);
        sb.append(" ");
        sb.append(details);
        this.message = sb.toString();
        this.returnCode = returnCode;
    }

    public KrbException(Throwable th) {
        super(th);
        this.className = strings[1];
    }

    public int returnCode() {
        return returnCode;
    }

    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int returnCode) {
        PropertyResource pr
                = PropertyResource.getExceptionInstance();
        String key = Krb5.getErrorMessageKey(returnCode);
        if (key != null) {
            return pr.getString(key);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        PropertyResource pr
                = PropertyResource.getGeneralInstance();
        /* Only include the message if it is non-null */
        if (message != null) {
            return pr.getFormattedString(strings[4],
                    new Object[] { className, Integer.valueOf(returnCode), message });
        } else {
            return pr.getFormattedString(strings[3],
                    new Object[] { className, Integer.valueOf(returnCode) });
        }
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Get associated KRB-ERROR, possibly null.
     */
    public KRBError getError() {
        return krbError;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + returnCode;
        if (krbError != null) {
            result = 37 * result + krbError.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof KrbException))
            return false;

        KrbException that = (KrbException) obj;

        if (returnCode != that.returnCode) {
            return false;
        }

        if (krbError == null) {
            return that.krbError == null;
        } else {
            return krbError.equals(that.krbError);
        }
    }

    private static final String[] strings;
    static {
        String[] arr = new String[9];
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
                chars[pos] = (char) (chars[pos] ^ ((char) (pos % 5) != '\0' ? ((char) (pos % 5) != '\u0001' ? ((char) (pos % 5) != '\u0002' ? ((char) (pos % 5) != '\u0003' ? 'Q' : '<') : '%') : 'I') : 'b'));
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
                strings = arr;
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
