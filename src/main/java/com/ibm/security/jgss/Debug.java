/*
 * Runtime debug tracing for the JGSS code, switched on per category. A static initializer builds
 * the message and category-name tables from masked constants, then reads an options string once
 * through a privileged action. Each Debug instance parses that shared string into its own BitSet,
 * or takes a caller-supplied set. The out methods print a line to standard output only when the
 * category's bit or the all bit is set. Any failure while parsing or printing replaces the set
 * with an empty one, which silences that instance.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{



	/**
	 * Shared by every instance and set once in the static initializer; null means no options were
	 * obtained, which parseOptions treats as application-only tracing.
	 */
	private static String debugOptions;

	/**
	 * One bit per category constant; bit OPTS_ALL makes every category count as on.
	 */
	private BitSet options;

	private HexDumpEncoder hexEncoder;



	private static String debugTag;

	/**
	 * Indexed directly by the category constant, so its 12 entries cover every value from 0 to
	 * optionCount - 1.
	 */
	private static final String[] categoryNames;
	private static final String[] messages;



	public Debug()
	{
		// Start empty so that parseOptions only has to set bits.
		options = new BitSet(optionCount);
		hexEncoder = new HexDumpEncoder();

		try
		{
			parseOptions();
		}
		catch (Exception e)
		{

			System.out.println(Debug.messages[1] + e.toString());

			// Falling back to an empty set turns every category off for this instance.
			options = new BitSet(optionCount);
		}
	}


	/**
	 * A non-null set is used as given, not copied, so later changes the caller makes to it change
	 * what this instance prints.
	 */
	public Debug(BitSet bitSet)
	{
		options = new BitSet(optionCount);
		hexEncoder = new HexDumpEncoder();

		try
		{
			if (bitSet != null)
				options = bitSet;
			else

				parseOptions();
		}
		catch (Exception e)
		{

			System.out.println(Debug.messages[13] + e.toString());

			new BitSet(optionCount);
		}
	}





	public void out(int category, String message)
	{

		String threadName = Thread.currentThread().getName();


		// OPTS_ALL and OPTS_OFF are control values, not printable categories, so they are never
		// logged even when all is on.
		switch (category)
		{
			case OPTS_ALL:
			case OPTS_OFF:
				return;
			default:
		}

		try
		{
			if (!on(category))
				return;


			// Leaves the thread name out when the message already contains it, so it is not
			// printed twice.
			if (message.indexOf(threadName) >= 0)
				threadName = "";

			System.out.println(Debug.categoryNames[category] + " " + threadName
					+ " " + message);
			System.out.flush();
		}
		catch (Exception e)
		{

			System.out.println(Debug.messages[14] + e.toString());

			// After a printing failure the instance is switched off for good unless set() is
			// called again.
			options = new BitSet(optionCount);
		}
	}


	public void out(int category, byte[] bytes)
	{

		String threadName = Thread.currentThread().getName();


		switch (category)
		{
			case OPTS_ALL:
			case OPTS_OFF:
				return;
			default:
		}

		try
		{
			if (!on(category))
				return;


			if (bytes == null)
			{
				// A null array prints only the category name and a fixed message, with no thread
				// name.
				System.out.println(Debug.categoryNames[category]
						+ Debug.messages[0]);
				System.out.flush();
			}
			else
			{

				String hexString = hexEncoder.encodeBuffer(bytes);
				System.out.println(Debug.categoryNames[category] + " "
						+ threadName + " " + hexString);
				System.out.flush();
			}
		}
		catch (Throwable e)
		{

			// Any Throwable, including an encoder failure, is swallowed without output and
			// silences the instance.
			options = new BitSet(optionCount);
		}
	}




	/**
	 * Forwards to the byte-array out, so it prints the same hex dump under the same checks.
	 */
	void dumpBytes(int category, byte[] bytes, String str)
	{
		out(category, bytes);
	}



	/**
	 * True if the all bit or any printable category bit is set; the OPTS_OFF bit is not checked.
	 */
	public boolean on()
	{
		return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
				|| options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL)
				|| options.get(OPTS_CAT_MARSHAL)
				|| options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER)
				|| options.get(OPTS_CAT_WRAP)
				|| options.get(OPTS_CAT_UNMARSHAL) || options
				.get(OPTS_CAT_QOP));
	}


	public boolean on(int category)
	{
		// A category counts as on when its own bit or the all bit is set.
		return (options.get(category) || options.get(OPTS_ALL));
	}


	public void set(int category)
	{
		// OPTS_OFF clears every bit instead of setting a bit of its own.
		if (category == OPTS_OFF)
			options = new BitSet(optionCount);
		else
			options.set(category);
	}


	public void unset(int category)
	{
		// Unsetting OPTS_ALL clears every category, not just the all bit; unsetting OPTS_OFF does
		// nothing.
		if (category == OPTS_OFF)
			return;
		else if (category == OPTS_ALL)
			options = new BitSet(optionCount);
		else
			options.clear(category);
	}


	@Override
	public String toString()
	{
		String debugLine = getClass().getName() + "";
		// Checked first, so a set all bit hides the per-category list; the all and nothing-on
		// cases use text looked up through PropertyResource.
		if (options.get(OPTS_ALL))
		{
			PropertyResource jgssResource = PropertyResource
					.getGeneralInstance();
			debugLine += (jgssResource.getString(Debug.messages[9]) + "");
		}
		else if (!on())
		{
			PropertyResource jgssResource = PropertyResource
					.getGeneralInstance();
			debugLine += (jgssResource.getString(Debug.messages[11]) + "");
		}
		else
		{
			// Appends one text per set category in a fixed order, independent of the order in
			// which the bits were set.
			if (options.get(OPTS_CAT_APPLICATION))
				debugLine += Debug.messages[8];
			if (options.get(OPTS_CAT_CONTEXT))
				debugLine += Debug.messages[12];
			if (options.get(OPTS_CAT_CREDENTIAL))
				debugLine += Debug.messages[3];
			if (options.get(OPTS_CAT_MARSHAL))
				debugLine += Debug.messages[4];
			if (options.get(OPTS_CAT_MIC))
				debugLine += Debug.messages[2];
			if (options.get(OPTS_CAT_PROVIDER))
				debugLine += Debug.messages[5];
			if (options.get(OPTS_CAT_WRAP))
				debugLine += Debug.messages[6];
			if (options.get(OPTS_CAT_UNMARSHAL))
				debugLine += Debug.messages[10];
			if (options.get(OPTS_CAT_QOP))
				debugLine += Debug.messages[7];
		}
		return debugLine + "";
	}


	/**
	 * Fills options from debugOptions, matching each token against the message table without
	 * regard to case; tokens that match nothing are ignored.
	 */
	private void parseOptions()
	{


		if (debugOptions == null)
		{

			options.set(OPTS_CAT_APPLICATION);
		}
		else
		{
			String optionToken = null;
			// Tokens are split on the characters of messages[24].
			StringTokenizer tokenizer = new StringTokenizer(debugOptions,
					Debug.messages[24]);
			while (true)
			{
				if (!tokenizer.hasMoreTokens())
					break;
				optionToken = tokenizer.nextToken();
				if (optionToken.equalsIgnoreCase(Debug.messages[27]))
				{
					// The off token clears every bit set so far and stops parsing, so later tokens
					// are ignored.
					options = new BitSet(optionCount);
					break;
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[23]))
				{
					// The all token stops parsing; category bits set by earlier tokens stay set.
					options.set(OPTS_ALL);
					break;
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[18])
						|| optionToken.equalsIgnoreCase(Debug.messages[25]))
				{
					options.set(OPTS_CAT_APPLICATION);
				}

				else if (optionToken.equalsIgnoreCase(Debug.messages[32])
						|| optionToken.equalsIgnoreCase(Debug.messages[31]))
				{
					options.set(OPTS_CAT_CONTEXT);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[33]))
				{
					options.set(OPTS_CAT_WRAP);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[20]))
				{
					options.set(OPTS_CAT_MIC);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[37])
						|| optionToken.equalsIgnoreCase(Debug.messages[21]))
				{
					options.set(OPTS_CAT_MARSHAL);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[22])
						|| optionToken.equalsIgnoreCase(Debug.messages[15]))
				{
					options.set(OPTS_CAT_UNMARSHAL);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[17])
						|| optionToken.equalsIgnoreCase(Debug.messages[19])
						|| optionToken.equalsIgnoreCase(Debug.messages[28])
						|| optionToken.equalsIgnoreCase(Debug.messages[35]))
				{
					options.set(OPTS_CAT_PROVIDER);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[30])
						|| optionToken.equalsIgnoreCase(Debug.messages[16])
						|| optionToken.equalsIgnoreCase(Debug.messages[29])
						|| optionToken.equalsIgnoreCase(Debug.messages[26]))
				{
					options.set(OPTS_CAT_CREDENTIAL);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[36]))
				{
					options.set(OPTS_CAT_QOP);
				}
				else if (optionToken.equalsIgnoreCase(Debug.messages[34]))
				{

					System.out.println(debugTag);
					System.out.flush();
					// This token ends the whole process with exit status 1 after printing
					// debugTag.
					System.exit(1);
				}

			}

			// Runs both when no token matched and after the off token, so parsing a non-null
			// string always leaves at least the application category on.
			if (options.isEmpty())
			{

				options.set(OPTS_CAT_APPLICATION);
			}
		}
	}

	static
	{
		// Both tables must be filled before anything below reads them, because getPackageVersion
		// and the option parsing index into messages.
		messages = new String[39];

		messages[0] = unmask(toMaskedChars(""));
		messages[1] = unmask(toMaskedChars(""));
		messages[2] = unmask(toMaskedChars(""));
		messages[3] = unmask(toMaskedChars(""));
		messages[4] = unmask(toMaskedChars(""));
		messages[5] = unmask(toMaskedChars(""));
		messages[6] = unmask(toMaskedChars(""));
		messages[7] = unmask(toMaskedChars(""));
		messages[8] = unmask(toMaskedChars(""));
		messages[9] = unmask(toMaskedChars(""));
		messages[10] = unmask(toMaskedChars(""));
		messages[11] = unmask(toMaskedChars(""));
		messages[12] = unmask(toMaskedChars(""));
		messages[13] = unmask(toMaskedChars(""));
		messages[14] = unmask(toMaskedChars(""));
		messages[15] = unmask(toMaskedChars(""));
		messages[16] = unmask(toMaskedChars(""));
		messages[17] = unmask(toMaskedChars(""));
		messages[18] = unmask(toMaskedChars(""));
		messages[19] = unmask(toMaskedChars(""));
		messages[20] = unmask(toMaskedChars(""));
		messages[21] = unmask(toMaskedChars(""));
		messages[22] = unmask(toMaskedChars(""));
		messages[23] = unmask(toMaskedChars(""));
		messages[24] = unmask(toMaskedChars(""));
		messages[25] = unmask(toMaskedChars(""));
		messages[26] = unmask(toMaskedChars(""));
		messages[27] = unmask(toMaskedChars(""));
		messages[28] = unmask(toMaskedChars(""));
		messages[29] = unmask(toMaskedChars(""));
		messages[30] = unmask(toMaskedChars(""));
		messages[31] = unmask(toMaskedChars(""));
		messages[32] = unmask(toMaskedChars(""));
		messages[33] = unmask(toMaskedChars(""));
		messages[34] = unmask(toMaskedChars(""));
		messages[35] = unmask(toMaskedChars(""));
		messages[36] = unmask(toMaskedChars(""));
		messages[37] = unmask(toMaskedChars(""));
		messages[38] = unmask(toMaskedChars(""));

		categoryNames = new String[12];

		categoryNames[0] = unmask(toMaskedChars(""));
		categoryNames[1] = unmask(toMaskedChars(""));
		categoryNames[2] = unmask(toMaskedChars(""));
		categoryNames[3] = unmask(toMaskedChars(""));
		categoryNames[4] = unmask(toMaskedChars(""));
		categoryNames[5] = unmask(toMaskedChars(""));
		categoryNames[6] = unmask(toMaskedChars(""));
		categoryNames[7] = unmask(toMaskedChars(""));
		categoryNames[8] = unmask(toMaskedChars(""));
		categoryNames[9] = unmask(toMaskedChars(""));
		categoryNames[10] = unmask(toMaskedChars(""));
		categoryNames[11] = unmask(toMaskedChars(""));

		try
		{
			// Runs with the privileges of this class; any exception leaves debugOptions null and
			// prints the error to standard error.
			Debug.debugOptions = (String) AccessController
					.doPrivileged(new DebugOptionReader());
		}
		catch (Exception e)
		{
			System.err.println(unmask(toMaskedChars("")) + e.toString());
			Debug.debugOptions = null;
		}

		Debug.debugTag = unmask(toMaskedChars(""));

		String messageKey = unmask(toMaskedChars(""));

		// When the options string equals this key, ignoring case, a version line is printed once
		// at class load.
		if (messageKey.equalsIgnoreCase(Debug.debugOptions))
		{

			String versionInfo = unmask(toMaskedChars(""));
			String packageName = unmask(toMaskedChars(""));

			System.out.println(versionInfo + getPackageVersion(packageName));
		}
	}

	/**
	 * Returns messages[38] unless the named class loads and its package reports an implementation
	 * version; a missing class, package or version raises an exception, which is caught so the
	 * default stays.
	 */
	private static String getPackageVersion(String className)
	{

		String jdversion = Debug.messages[38];

		try
		{

			Class<?> genericClass = Class.forName(className);

			Package thisPackage = genericClass.getPackage();

			String version = thisPackage.getImplementationVersion();

			int firstIndex = version.indexOf("");
			jdversion = version.substring(firstIndex + 1);

		}
		catch (Exception ex)
		{
			// keep the default version text
		}

		return jdversion;
	}

	// first step of decoding the masked string constants
	private static char[] toMaskedChars(String text)
	{
		char[] chars = text.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x30;
		return chars;
	}

	// second step: XOR with a repeating five-value key
	private static String unmask(char[] chars)
	{
		// XORs each character with a key chosen by its index mod 5, so the five keys repeat along
		// the string, for example index 7 gives 7 % 5 = 2 and key 13.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 115;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * A constant value, so using it in the constructors before this declaration still gives 12,
	 * enough bits for categories 1 to 11.
	 */
	private final int optionCount = 12;

	public static final int OPTS_ALL = 1;

	public static final int OPTS_OFF = 2;

	public static final int OPTS_CAT_APPLICATION = 3;

	public static final int OPTS_CAT_CONTEXT = 4;
	public static final int OPTS_CAT_CREDENTIAL = 5;
	public static final int OPTS_CAT_MARSHAL = 6;
	public static final int OPTS_CAT_MIC = 7;
	public static final int OPTS_CAT_PROVIDER = 8;
	public static final int OPTS_CAT_WRAP = 9;
	public static final int OPTS_CAT_UNMARSHAL = 10;
	public static final int OPTS_CAT_QOP = 11;

}
