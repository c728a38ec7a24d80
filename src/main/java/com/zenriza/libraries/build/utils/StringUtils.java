package com.zenriza.libraries.build.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Every match of the regular expression in the text, without its first and last character
	 * (the delimiters): "{x}" gives "x", ":{x}:" gives "{x}".
	 */
	public static String[] motifList(String text, String regex) {
		List<String> result = new ArrayList<>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			String match = matcher.group();
			result.add(match.length() >= 2 ? match.substring(1, match.length() - 1) : match);
		}
		return result.toArray(new String[0]);
	}

	/** Replaces every match of the regular expression by the replacement taken literally. */
	public static String replaceAll(String text, String regex, String replacement) {
		return Pattern.compile(regex).matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/**
	 * Decodes a separator stored as two hex digits per character ("3B" is ";", "0D0A" is CR LF).
	 * With display set, tab, CR and LF are shown as \t, \r and \n, other characters as they are.
	 * Input that is not whole hex pairs (a value being typed) is returned unchanged.
	 */
	public static String decodeHexString(String hex, boolean display) {
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
			return hex;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			char c = (char) Integer.parseInt(hex.substring(i, i + 2), 16);
			if (display && c == '\t') {
				result.append("\\t");
			} else if (display && c == '\r') {
				result.append("\\r");
			} else if (display && c == '\n') {
				result.append("\\n");
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The inverse of decodeHexString: two upper-case hex digits per character. With display set,
	 * \t, \r and \n stand for tab, CR and LF. A character above FF cannot be stored this way: the
	 * input is then returned unchanged.
	 */
	public static String encodeHexString(String text, boolean display) {
		if (text == null) {
			return null;
		}
		String raw = display ? text.replace("\\t", "\t").replace("\\r", "\r").replace("\\n", "\n") : text;
		StringBuilder result = new StringBuilder();
		for (char c : raw.toCharArray()) {
			if (c > 0xFF) {
				return text;
			}
			result.append(String.format("%02X", (int) c));
		}
		return result.toString();
	}
}
