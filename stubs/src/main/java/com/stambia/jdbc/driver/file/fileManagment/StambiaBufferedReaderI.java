// Stands in for the host designer's file driver: reads the records of a delimited or positional file.
package com.stambia.jdbc.driver.file.fileManagment;

import com.stambia.jdbc.driver.file.fileMetadata.MetadataFilterSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * readLine returns one record: the text up to the line separator (CR, LF or CR LF when none is
 * set), or lineSize characters when a line size is set. A separator inside text enclosed in the
 * string delimiter, or after the escape character, does not end the record. Records 1 to
 * lineToSkipBefore (counted from the start of the file) are never returned, the last
 * maxLastLineToBuffer records are dropped, and with a filter set only the records of the set named
 * by monoSourceName come back, each passed through the line script first.
 */
public class StambiaBufferedReaderI {

	private final BufferedReader in;
	private String lineSeparator;
	private String stringDelimiter;
	private String escapeChar;
	private int lineSize;
	private int lineToSkipBefore;
	private int rowsLimit = -1;
	private int returned;
	private int lastLinePosition;
	private int maxLastLineToBuffer;
	private String lineTransformLanguage;
	private String lineTransformScript;
	private ScriptEngine lineEngine;
	private MetadataFilterSet filterSet;
	private String monoSourceName;
	private int recordNumber;
	private final Deque<String> lastLines = new ArrayDeque<>();

	public StambiaBufferedReaderI(Reader reader, int bufferSize) {
		in = new BufferedReader(reader, bufferSize);
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	public void setStringDelimiter(String stringDelimiter) {
		this.stringDelimiter = stringDelimiter;
	}

	public void setEscapeChar(String escapeChar) {
		this.escapeChar = escapeChar;
	}

	public void setLineSize(int lineSize) {
		this.lineSize = lineSize;
	}

	public void setLineSize(String lineSize) {
		setLineSize(lineSize == null || lineSize.isEmpty() ? 0 : Integer.parseInt(lineSize));
	}

	/** The row limit then counts from here. */
	public void setLineToSkipBefore(int lineToSkipBefore) {
		this.lineToSkipBefore = lineToSkipBefore;
		returned = 0;
	}

	public void setRowsLimit(int rowsLimit) {
		this.rowsLimit = rowsLimit;
	}

	public void setLastLinePosition(int lastLinePosition) {
		this.lastLinePosition = lastLinePosition;
	}

	public void setMaxLasLineToBuffer(int maxLastLineToBuffer) {
		this.maxLastLineToBuffer = maxLastLineToBuffer;
	}

	public void setLineTransformLanguage(String lineTransformLanguage) {
		this.lineTransformLanguage = lineTransformLanguage;
	}

	public void setLineTransformScript(String lineTransformScript) {
		this.lineTransformScript = lineTransformScript;
	}

	public void setFilterSet(MetadataFilterSet filterSet) {
		this.filterSet = filterSet;
	}

	public void setMonoSourceName(String monoSourceName) {
		this.monoSourceName = monoSourceName;
	}

	public String readLine() throws IOException {
		if (rowsLimit > -1 && returned >= rowsLimit) {
			return null;
		}
		MetadataFilterSet set = filterSet == null ? null : filterSet.find(monoSourceName);
		String record;
		while ((record = nextRecord()) != null) {
			if (recordNumber <= lineToSkipBefore) {
				continue;
			}
			if (lineTransformScript != null && !lineTransformScript.isEmpty()
					&& !"disable".equals(lineTransformLanguage)) {
				try {
					if (lineEngine == null) {
						lineEngine = TransformInputStreamWithScript.engine(lineTransformLanguage);
					}
					record = TransformInputStreamWithScript.run(lineEngine, record, lineTransformScript);
				} catch (ScriptException e) {
					throw new IOException(e);
				}
			}
			if (set == null || set.accept(record)) {
				returned++;
				return record;
			}
		}
		return null;
	}

	/** The next physical record, holding back the last ones to drop. */
	private String nextRecord() throws IOException {
		int held = Math.max(lastLinePosition, maxLastLineToBuffer);
		while (lastLines.size() <= held) {
			String record = readRecord();
			if (record == null) {
				return null;
			}
			lastLines.add(record);
		}
		recordNumber++;
		return lastLines.poll();
	}

	private String readRecord() throws IOException {
		StringBuilder record = new StringBuilder();
		if (lineSize > 0) {
			int c;
			while (record.length() < lineSize && (c = in.read()) != -1) {
				record.append((char) c);
			}
			return record.length() == 0 ? null : record.toString();
		}
		boolean enclosed = false;
		boolean quoting = stringDelimiter != null && !stringDelimiter.isEmpty();
		boolean escaping = escapeChar != null && !escapeChar.isEmpty();
		int c;
		while ((c = in.read()) != -1) {
			record.append((char) c);
			if (escaping && endsWith(record, escapeChar)) {
				int next = in.read();
				if (next != -1) {
					record.append((char) next);
				}
				continue;
			}
			if (quoting && endsWith(record, stringDelimiter)) {
				enclosed = !enclosed;
			}
			if (enclosed) {
				continue;
			}
			if (lineSeparator == null || lineSeparator.isEmpty()) {
				if (c == '\n') {
					return record.substring(0, record.length() - 1);
				}
				if (c == '\r') {
					in.mark(1);
					if (in.read() != '\n') {
						in.reset();
					}
					return record.substring(0, record.length() - 1);
				}
			} else if (endsWith(record, lineSeparator)) {
				return record.substring(0, record.length() - lineSeparator.length());
			}
		}
		return record.length() == 0 ? null : record.toString();
	}

	private static boolean endsWith(StringBuilder sb, String s) {
		int start = sb.length() - s.length();
		return start >= 0 && sb.indexOf(s, start) == start;
	}

	public void close() throws IOException {
		in.close();
	}
}
