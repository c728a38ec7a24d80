package com.zenriza.libraries.build.parser.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hides the variable tags of a SQL text (${name}$) behind placeholders while the text's {xpath}
 * parts are processed, then puts them back.
 */
public class RemoveAndRestoreVarTags {

	private static final Pattern VAR_TAG = Pattern.compile("\\$\\{.*?\\}\\$"); //$NON-NLS-1$
	private static final String MARK = "\u00a4VAR"; //$NON-NLS-1$

	private final String text;
	private final List<String> tags = new ArrayList<>();

	public RemoveAndRestoreVarTags(String text) {
		this.text = text;
	}

	public String remove() {
		tags.clear();
		StringBuilder sb = new StringBuilder();
		Matcher matcher = VAR_TAG.matcher(text);
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(MARK + tags.size() + "\u00a4")); //$NON-NLS-1$
			tags.add(matcher.group());
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public String restore(String processed) {
		String result = processed;
		for (int i = 0; i < tags.size(); i++) {
			result = result.replace(MARK + i + "\u00a4", tags.get(i)); //$NON-NLS-1$
		}
		return result;
	}
}
