/*
 * Writes category-filtered debug tracing to standard output. A bit set shared by the whole class
 * records which categories are on, and each instance adds its own prefix. The out and exception
 * methods print only when the given category or ALL is on. At class load a string table and
 * per-category labels are built, a configuration value is fetched in a privileged action,
 * parseConfig turns its tokens into bits, and updateDescription caches the summary that toString
 * returns. The set and unset methods change the shared bits at run time, and any failure while
 * printing clears every bit, which turns all tracing off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    /**
     * Type codes 1 to 13 are used both as bit positions in flags and as indexes into prefixes; a
     * set ALL bit makes on(type) true for every type.
     */
    public static final int ALL            = 1;
    /**
     * OFF is a command rather than a category: set(OFF) empties the bit set and on() never tests
     * this bit, so a set OFF bit enables nothing.
     */
    public static final int        OFF                            = 2;
    public static final int        CCACHE                         = 3;
    public static final int        AS                             = 4;
    public static final int        CONFIG                         = 5;
    public static final int        EXCEPTION                      = 6;
    public static final int        CRYPTO                         = 7;
    public static final int        KTAB                           = 8;
    public static final int        KDC                            = 9;
    public static final int        RCACHE                         = 10;
    public static final int        TGS                            = 11;
    public static final int        TOOL                           = 12;
    public static final int        UTIL                           = 13;
    /**
     * LAST equals UTIL and is the upper bound that isValidFlag accepts.
     */
    public static final int        LAST                           = 13;
    /**
     * FLAG_COUNT is 14, so indexes 0 through 13 fit in flags and prefixes, and prefixes[LAST] is
     * valid.
     */
    private static final int        FLAG_COUNT                     = LAST + 1;
    /**
     * Shared by every instance; several paths replace it with a new empty BitSet rather than
     * clearing it, so code reads the field again on each use.
     */
    private static BitSet flags;
    private HexDumpEncoder          encoder;
    private String                  prefix;
    private static String           configProperty;
    private static String           usage;
    /**
     * Cached summary text, rebuilt by updateDescription after each change to flags and returned by
     * toString.
     */
    private static String           description;
    /**
     * One label per type code, chosen by the type passed to out or exception and placed at the
     * start of each line.
     */
    private static final String[] prefixes;
    /**
     * Fixed-position text table; the printing, parsing and description code refer to its entries
     * only by index.
     */
    private static final String[] strings;

    static
    {
        // String constants are stored obfuscated and decoded at class load
        String[] text = new String[39];
        text[0] = decode(decode(""));
        text[1] = decode(decode(""));
        text[2] = decode(decode(""));
        text[3] = decode(decode(""));
        text[4] = decode(decode(""));
        text[5] = decode(decode(""));
        text[6] = decode(decode(""));
        text[7] = decode(decode(""));
        text[8] = decode(decode(""));
        text[9] = decode(decode(""));
        text[10] = decode(decode(""));
        text[11] = decode(decode(""));
        text[12] = decode(decode(""));
        text[13] = decode(decode(""));
        text[14] = decode(decode(""));
        text[15] = decode(decode(""));
        text[16] = decode(decode(""));
        text[17] = decode(decode(""));
        text[18] = decode(decode(""));
        text[19] = decode(decode(""));
        text[20] = decode(decode(""));
        text[21] = decode(decode(""));
        text[22] = decode(decode(""));
        text[23] = decode(decode(""));
        text[24] = decode(decode(""));
        text[25] = decode(decode(""));
        text[26] = decode(decode(""));
        text[27] = decode(decode(""));
        text[28] = decode(decode(""));
        text[29] = decode(decode(""));
        text[30] = decode(decode(""));
        text[31] = decode(decode(""));
        text[32] = decode(decode(""));
        text[33] = decode(decode(""));
        text[34] = decode(decode(""));
        text[35] = decode(decode(""));
        text[36] = decode(decode(""));
        text[37] = decode(decode(""));
        text[38] = decode(decode(""));
        // strings and flags must both be assigned before the try block, because parseConfig and
        // updateDescription read them.
        strings = text;
        flags = new BitSet(FLAG_COUNT);

        String[] labels = new String[FLAG_COUNT];
        labels[0] = decode(decode(""));
        labels[1] = decode(decode(""));
        labels[2] = decode(decode(""));
        labels[3] = decode(decode(""));
        labels[4] = decode(decode(""));
        labels[5] = decode(decode(""));
        labels[6] = decode(decode(""));
        labels[7] = decode(decode(""));
        labels[8] = decode(decode(""));
        labels[9] = decode(decode(""));
        labels[10] = decode(decode(""));
        labels[11] = decode(decode(""));
        labels[12] = decode(decode(""));
        labels[13] = decode(decode(""));
        prefixes = labels;

        String usageText = decode(decode(""));

        try
        {
            usage                = usageText;
            // Running the lookup in doPrivileged lets it succeed under a security manager even
            // when callers lack the permission themselves.
            configProperty       = (String)AccessController.doPrivileged(new h());

            parseConfig();
            updateDescription();
        }
        catch (Exception e)
        {
            // If loading the configuration fails, KDC tracing is forced on and the property is
            // dropped; bits set before the failure stay set.
            System.err.println(decode(decode("")) + e.toString());
            flags.set(KDC);
            configProperty = null;
        }
    }

    public Krb5Debug()
    {
        // Delegates with null, which the other constructor turns into an empty prefix.
        this((String)null);
    }

    public Krb5Debug(String prefix)
    {
        this.encoder = new HexDumpEncoder();

        // A null prefix is stored as the empty string, so the out methods can call indexOf on it
        // without a null check.
        if (prefix != null)
        {
            this.prefix = prefix;
        }
        else
        {
            this.prefix = "";
        }
    }

    public void out(int type, String message)
    {
        String threadName = Thread.currentThread().getName();

        try
        {
            String line;

            // ALL and OFF are not output categories, so messages tagged with them are dropped even
            // when tracing is on.
            if ((type != ALL) && (type != OFF) && on(type))
            {
                // The thread name is left out when the prefix already contains it
                if (this.prefix != null)
                {
                    // For example, with prefix "X" on thread "main" the line is the type label,
                    // then "X main" and the message; with prefix "main-1" the thread name is
                    // dropped, leaving two spaces.
                    line = prefixes[type] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message;
                }
                else
                {
                    line = prefixes[type] + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message;
                }

                System.out.println(line);
                System.out.flush();
            }
        }
        catch (Exception e)
        {
            System.out.println(strings[0] + e.toString());
            // Any failure while printing replaces the bit set with an empty one, so all later
            // tracing is off until set is called.
            flags          = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Prints a hex dump of the bytes, built by HexDumpEncoder.encodeBuffer and possibly spanning
     * several lines, after the same label, prefix and thread header as the String variant.
     */
    public void out(int type, byte[] data)
    {
        String threadName = Thread.currentThread().getName();

        try
        {
            String line;

            if ((type != ALL) && (type != OFF) && on(type))
            {
                // A null array prints a fixed marker from the string table instead of a dump.
                if (data != null)
                {
                    String dump = this.encoder.encodeBuffer(data);

                    if (this.prefix != null)
                    {
                        line = prefixes[type] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + dump;
                    }
                    else
                    {
                        line = prefixes[type] + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + dump;
                    }
                }
                else if (this.prefix != null)
                {
                    line = prefixes[type] + this.prefix + strings[38];
                }
                else
                {
                    line = prefixes[type] + strings[37];
                }

                System.out.println(line);
                System.out.flush();
            }
        }
        catch (Throwable e)
        {
            System.out.println(strings[0] + e.toString());
            flags          = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Delegates to out(type, byte[]), so it uses the same filtering and line format.
     */
    void outBytes(int type, byte[] data, String text)
    {
        this.out(type, data);
    }

    /**
     * True when any category bit or ALL is set; the OFF bit is deliberately not tested, so a null
     * configuration leaves this false.
     */
    public static boolean on()
    {
        return (flags.get(ALL)) || (flags.get(KDC)) || (flags.get(CCACHE)) || (flags.get(CONFIG)) || (flags.get(EXCEPTION)) || (flags.get(CRYPTO)) || (flags.get(AS)) || (flags.get(TGS)) || (flags.get(KTAB)) || (
                flags.get(RCACHE)) || (flags.get(UTIL)) || (flags.get(TOOL));
    }

    public static boolean on(int type)
    {
        // Out-of-range types still reach BitSet.get; a negative type throws, which the calling out
        // methods catch and treat as a failure.
        return flags.get(type) || flags.get(ALL);
    }

    /**
     * set(ALL) only sets the ALL bit, and updateDescription then reports everything on. Unknown
     * types change nothing but still refresh the description.
     */
    public synchronized void set(int type)
    {
        if (type == OFF)
        {
            flags          = new BitSet(FLAG_COUNT);
        }
        else if (this.isValidFlag(type))
        {
            flags.set(type);
        }
        updateDescription();
    }

    /**
     * Accepts 1 through 13; OFF is in range, so set and unset handle it before this check.
     */
    private boolean isValidFlag(int type)
    {
        return (type >= ALL) && (type <= LAST);
    }

    /**
     * unset(OFF) does nothing, while unset(ALL) clears every bit rather than only the ALL bit.
     */
    public void unset(int type)
    {
        if (type == OFF)
        {
            return;
        }

        if (type == ALL)
        {
            flags          = new BitSet(FLAG_COUNT);
        }
        else if (this.isValidFlag(type))
        {
            flags.clear(type);
        }
        updateDescription();
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Builds the summary in three cases: ALL set, nothing on, or one entry appended per set
     * category.
     */
    private static synchronized void updateDescription()
    {
        String start = strings[29];

        if (flags.get(ALL))
        {
            description = start + strings[34];
        }
        else if (!on())
        {
            description = start + strings[35];
        }
        else
        {
            // Categories are appended in a fixed order, KDC first and TOOL last, whatever order
            // the configuration listed them in.
            StringBuffer buffer = new StringBuffer(start);

            if (flags.get(KDC))
            {
                buffer.append(strings[32]);
            }

            if (flags.get(CONFIG))
            {
                buffer.append(strings[25]);
            }

            if (flags.get(EXCEPTION))
            {
                buffer.append(strings[28]);
            }

            if (flags.get(CCACHE))
            {
                buffer.append(strings[31]);
            }

            if (flags.get(AS))
            {
                buffer.append(strings[30]);
            }

            if (flags.get(TGS))
            {
                buffer.append(strings[33]);
            }

            if (flags.get(CRYPTO))
            {
                buffer.append(strings[27]);
            }

            if (flags.get(KTAB))
            {
                buffer.append(strings[24]);
            }

            if (flags.get(RCACHE))
            {
                buffer.append(strings[26]);
            }

            if (flags.get(UTIL))
            {
                buffer.append(strings[36]);
            }

            if (flags.get(TOOL))
            {
                buffer.append(strings[23]);
            }

            // The else branch of on() guarantees at least one entry was appended, so the buffer is
            // not empty here. A trailing space is then turned into the closing bracket.
            int length = buffer.length();

            if (buffer.charAt(length - 1) == ' ')
            {
                buffer.setCharAt(length - 1, ']');
            }
            else
            {
                buffer.append("");
            }

            description = buffer.toString();
        }
    }

    /**
     * Prints only the exception's toString, with no label or prefix. A type of EXCEPTION prints
     * even when no bit is set.
     */
    public void out(int type, Exception exception)
    {
        try
        {
            if (exception != null)
            {
                if ((type != EXCEPTION) && (!on(type)))
                {
                    return;
                }

                System.out.println(exception.toString());
                System.out.flush();
            }
        }
        catch (Exception e)
        {
            System.out.println(strings[2] + e.toString());
            flags          = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Prints the label and prefix as a header, then the full stack trace. printStackTrace writes
     * to the standard error stream, so the header and trace may interleave differently in a
     * combined log.
     */
    public void exception(int type, Exception exception)
    {
        try
        {
            if (exception == null)
            {
                return;
            }

            if ((type != EXCEPTION) && (!on(type)))
            {
                return;
            }

            String line;

            if (this.prefix != null)
            {
                line = prefixes[type] + this.prefix;
            }
            else
            {
                line = prefixes[type];
            }

            System.out.println(line);
            exception.printStackTrace();
            System.out.flush();
        }
        catch (Exception e)
        {
            System.out.println(strings[1] + e.toString());
            flags          = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * A null property sets only the OFF bit, which leaves on() false and all output off.
     */
    private static void parseConfig()
    {
        if (configProperty == null)
        {
            flags.set(OFF);
        }
        else
        {
            // Tokens are split on the delimiter characters in strings[21] and compared
            // case-insensitively; unrecognized tokens are skipped.
            StringTokenizer tokenizer = new StringTokenizer(configProperty, strings[21]);

            while (tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();

                if (token.equalsIgnoreCase(strings[6]))
                {
                    flags = new BitSet(FLAG_COUNT);
                    break;
                }

                // This token sets ALL and stops parsing, but bits set by earlier tokens stay set.
                if (token.equalsIgnoreCase(strings[9]))
                {
                    flags.set(ALL);
                    break;
                }

                if (token.equalsIgnoreCase(strings[13]))
                {
                    flags.set(KDC);
                }
                else if (token.equalsIgnoreCase(strings[10]))
                {
                    flags.set(CCACHE);
                }
                else if (token.equalsIgnoreCase(strings[11]))
                {
                    flags.set(AS);
                }
                else if (token.equalsIgnoreCase(strings[17]))
                {
                    flags.set(TGS);
                }
                else if (token.equalsIgnoreCase(strings[12]))
                {
                    flags.set(CRYPTO);
                }
                else if (!token.equalsIgnoreCase(strings[7]) && !token.equalsIgnoreCase(strings[19]))
                {
                    if (token.equalsIgnoreCase(strings[14]))
                    {
                        flags.set(KTAB);
                    }
                    else if (!token.equalsIgnoreCase(strings[15]) && !token.equalsIgnoreCase(strings[18]))
                    {
                        if (token.equalsIgnoreCase(strings[16]))
                        {
                            flags.set(RCACHE);
                        }
                        else if (token.equalsIgnoreCase(strings[22]))
                        {
                            flags.set(UTIL);
                        }
                        else if (!token.equalsIgnoreCase(strings[8]) && !token.equalsIgnoreCase(strings[20]))
                        {
                            // A help-style token prints the usage text and ends the whole JVM with
                            // status 0 during class loading.
                            if (token.equalsIgnoreCase(strings[3]) || token.equalsIgnoreCase(strings[4]) || (token.equalsIgnoreCase("")) || token.equalsIgnoreCase(strings[5]))
                            {
                                System.out.println(usage);
                                System.out.flush();
                                System.exit(0);
                            }
                        }
                        else
                        {
                            flags.set(TOOL);
                        }
                    }
                    else
                    {
                        flags.set(EXCEPTION);
                    }
                }
                else
                {
                    flags.set(CONFIG);
                }
            }

            // If no token set any bit, KDC tracing is turned on as the default.
            if (flags.isEmpty())
            {
                flags.set(KDC);
            }
        }
    }

    /**
     * Returns the characters unchanged when there are at least two; a single character is XORed
     * with 0x40.
     */
    private static char[] decode(String text)
    {
        char[] chars = text.toCharArray();
        int length;

        do
        {
            length = chars.length;

            if (length >= 2)
            {
                return chars;
            }
        }
        while (length == 0);

        chars[0] ^= 0x40;
        return chars;
    }

    private static String decode(char[] chars)
    {
        int index = 0;

        // Each character is XORed with a mask that cycles over five values
        do
        {
            int mask;

            // The mask is chosen by index modulo 5, so index 6 gets the same mask as index 1,
            // which is 40.
            switch (index % 5)
            {
                case 0:
                    mask = 7;
                    break;

                case 1:
                    mask = 40;
                    break;

                case 2:
                    mask = 81;
                    break;

                case 3:
                    mask = 27;
                    break;

                default:
                    mask = 64;
            }

            chars[index] = (char)(chars[index] ^ mask);
            ++index;
        }
        while (index < chars.length);

        // Interning returns the JVM's canonical copy, so equal table entries share a single String
        // instance.
        return new String(chars).intern();
    }
}
