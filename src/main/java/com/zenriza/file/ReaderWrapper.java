/*
 * Positions a StambiaBufferedReaderI past an optional header and skipped lines, and caps how many
 * lines are read. The constructor first asks the reader to limit rows and skip lines itself; if
 * either call throws, it skips lines by hand or keeps the limit locally for readLine to enforce.
 */
package com.zenriza.file;

import com.stambia.jdbc.driver.file.fileManagment.StambiaBufferedReaderI;

import java.io.IOException;

class ReaderWrapper implements AutoCloseable {

	StambiaBufferedReaderI	reader;
	String					headerLine;
	String[]				lines;
	int						limit	= -1;
	int						index	= 0;

	public ReaderWrapper(StambiaBufferedReaderI reader, int headerPosition, int lineToSkip, int limit) throws IOException {
		this.reader = reader;
		// Skipping always reaches at least the header; header 3 with skip 1 becomes skip 3.
		if (lineToSkip < headerPosition) {
			lineToSkip = headerPosition;
		}
		try {
			reader.setRowsLimit(limit);
		}
		catch (Exception ex) {
			// The limit is kept locally only when the reader rejects it; -1 means no local cap.
			this.limit = limit;
		}
		boolean lineToSkipBeforeUnsupported = false;
		if (headerPosition > 0) {
			try {
				// Header positions count from 1, so skipping headerPosition - 1 lines makes the
				// next read return the header.
				reader.setLineToSkipBefore(headerPosition - 1);
				headerLine = reader.readLine();
			}
			catch (Exception ex) {
				lineToSkipBeforeUnsupported = true;
				String line = null;
				int i = 0;
				// Reads lines up to lineToSkip, keeping line number headerPosition as the header.
				do {
					i++;
					line = reader.readLine();
					if (i == headerPosition) {
						headerLine = line;
					}
				}
				while (line != null && i < lineToSkip);
			}
		}
		if (!lineToSkipBeforeUnsupported && lineToSkip > 0) {
			reader.setLineToSkipBefore(lineToSkip);
		}
	}

	public String readLine() throws IOException {
		String line = null;
		// With limit 2, two lines are returned and then null.
		if (limit > -1 && index >= limit) {
			return null;
		}
		line = reader.readLine();
		if (line != null) {
			index++;
		}
		return line;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
