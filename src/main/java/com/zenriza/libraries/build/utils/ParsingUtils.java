package com.zenriza.libraries.build.utils;

import java.util.regex.Pattern;

public class ParsingUtils {

	private ParsingUtils() {
	}

	/** The text as a regular expression that matches it literally. */
	public static String replaceRegexpString(String text) {
		return Pattern.quote(text);
	}
}
