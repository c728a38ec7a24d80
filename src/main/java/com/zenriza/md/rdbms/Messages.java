/*
 * Holds the message strings for the rdbms code; the static block has NLS fill each public static
 * field from the com.zenriza.md.rdbms.messages bundle, matching by field name.
 */
package com.zenriza.md.rdbms;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.md.rdbms.messages"; //$NON-NLS-1$

	public static String JdbcReverse_0;
	public static String JdbcReverse_reverseError;
	public static String JdbcReverse_1;
	public static String JdbcReverse_reverseWarning;
	public static String JdbcReverse_275;
	public static String JdbcReverse_279;
	public static String JdbcReverse_280;
	public static String JdbcReverse_41;
	public static String JdbcReverse_42;
	public static String JdbcReverse_connectionError;
	public static String JdbcReverse_89;
	public static String ResultSetWrapper_64;
	public static String ResultSetWrapper_65;
	public static String Xml2MdConverter_15;
	public static String Xml2MdConverter_18;
	public static String Xml2MdConverter_22;
	public static String Xml2MdConverter_4;
	public static String Xml2MdConverter_6;

	static {
		// initialisation des messages
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * These fields come after the static block but have no initializer, so the values NLS sets are
	 * kept.
	 */
	public static String Xml2MdConverter_9;
	public static String ScriptEngineReverseAPI_4;

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private Messages() {
	}
}
