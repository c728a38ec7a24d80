// Stands in for the host designer's file driver: splits one delimited line into its fields.
package com.stambia.jdbc.driver.file.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a line on a literal separator. A field enclosed in the delimiter may hold the separator,
 * a doubled delimiter inside it stands for one, and its value is returned without the delimiters,
 * prefixed by ENCLOSED. The escape string, when given, makes the next character literal.
 */
public class DelimitedLineParser implements Iterator<DelimitedLineParser.Token> {

	/** Marks a value that was enclosed in the delimiter. */
	public static final String ENCLOSED = "¤£str£¤";

	/** One field of the parsed line. */
	public static class Token {
		private final String data;

		Token(String data) {
			this.data = data;
		}

		public String getData() {
			return data;
		}
	}

	private final String separator;
	private final String delimiter;
	private final String escape;
	private Iterator<Token> tokens;

	public DelimitedLineParser(String separator, String delimiter, String escape) {
		this.separator = separator == null ? "" : separator;
		this.delimiter = delimiter == null ? "" : delimiter;
		this.escape = escape == null ? "" : escape;
	}

	public void parse(String line) {
		List<Token> list = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean enclosed = false;
		boolean inside = false;
		int i = 0;
		while (i < line.length()) {
			if (!escape.isEmpty() && line.startsWith(escape, i) && i + escape.length() < line.length()) {
				i += escape.length();
				field.append(line.charAt(i++));
			} else if (inside) {
				if (line.startsWith(delimiter + delimiter, i)) {
					field.append(delimiter);
					i += 2 * delimiter.length();
				} else if (line.startsWith(delimiter, i)) {
					inside = false;
					i += delimiter.length();
				} else {
					field.append(line.charAt(i++));
				}
			} else if (!delimiter.isEmpty() && field.length() == 0 && !enclosed && line.startsWith(delimiter, i)) {
				enclosed = true;
				inside = true;
				i += delimiter.length();
			} else if (!separator.isEmpty() && line.startsWith(separator, i)) {
				list.add(new Token(enclosed ? ENCLOSED + field : field.toString()));
				field.setLength(0);
				enclosed = false;
				i += separator.length();
			} else {
				field.append(line.charAt(i++));
			}
		}
		list.add(new Token(enclosed ? ENCLOSED + field : field.toString()));
		tokens = list.iterator();
	}

	@Override
	public boolean hasNext() {
		return tokens != null && tokens.hasNext();
	}

	@Override
	public Token next() {
		return tokens.next();
	}
}
