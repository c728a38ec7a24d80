// Stands in for the host designer's file driver: one test on a part of a record.
package com.stambia.jdbc.driver.file.fileMetadata;

/**
 * Tests the part of a record that starts at startsAt (1-based) and runs length characters (-1:
 * to the end) against the test value.
 */
public class MetadataFilter {

	public enum Operator {
		StartsWith, Equals, Contains
	}

	private String test = "";
	private Operator operator = Operator.StartsWith;
	private int startsAt = 1;
	private int length = -1;
	private boolean not;
	private int ancestorLevel;

	public void setTest(String test) {
		this.test = test == null ? "" : test;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public void setStartsAt(int startsAt) {
		this.startsAt = startsAt;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	public void setAncestorLevel(int ancestorLevel) {
		this.ancestorLevel = ancestorLevel;
	}

	public boolean accept(String record) {
		int start = Math.min(Math.max(startsAt - 1, 0), record.length());
		int end = length < 0 ? record.length() : Math.min(start + length, record.length());
		String part = record.substring(start, end);
		boolean result;
		switch (operator) {
			case Equals:
				result = part.equals(test);
				break;
			case Contains:
				result = part.contains(test);
				break;
			default:
				result = part.startsWith(test);
		}
		return result != not;
	}
}
