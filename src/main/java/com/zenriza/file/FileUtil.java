/*
 * Infers column layouts of delimited and fixed-width files from sample lines and writes them into
 * a metadata tree as field nodes. The private getters read settings from the nearest
 * ancestor-or-self file node and fall back to an empty string or 0 when the XPath fails. getReader
 * turns those settings into a line reader, and each reading method wraps it in a ReaderWrapper
 * with the header position, lines to skip and limit. Each sampled value goes through
 * updateFieldDescriptor, which widens a column's type and size; reverseWithFileDescriptor then
 * merges the descriptors into the file node through IncrementalReverser.
 */
package com.zenriza.file;

import com.zenriza.addons.Messages;
import com.zenriza.libraries.build.utils.StringUtils;
import com.zenriza.ui.custom.out.Util;
import com.stambia.jdbc.driver.file.fileManagment.IReadContext;
import com.stambia.jdbc.driver.file.fileManagment.StambiaBufferedReaderI;
import com.stambia.jdbc.driver.file.fileManagment.TransformInputStreamWithScript;
import com.stambia.jdbc.driver.file.fileMetadata.MetadataFilter;
import com.stambia.jdbc.driver.file.fileMetadata.MetadataFilterSet;
import com.stambia.jdbc.driver.file.tools.DelimitedLineParser;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.osgi.util.NLS;

public class FileUtil {

	/**
	 * Matches a date whose year starts with 19 or 20, optionally followed by a time.
	 * updateFieldDescriptor reads these groups: 4 and 6 are the date separators, 8 the whole time
	 * part, 9 the date-time separator, 11 the hour-minute separator, 13 and 14 the optional
	 * seconds and their separator, 16 and 17 the optional fraction and its separator, and 18 to 20
	 * up to three fraction digits, of which 18 is always present when 16 is.
	 */
	private static final String DATE_REGEX = "((19|20)(\\d\\d)([- /.])(0[1-9]|1[012])([- /.])(0[1-9]|[12][0-9]|3[01]))(([- /.T])([01][0-9]|2[0-3])([:.])([0-5][0-9])(([:.])([0-5][0-9]))?(([:. ])([0-9])([0-9])?([0-9])?)?)?";

	private static final Pattern DATE_PATTERN = Pattern.compile(DATE_REGEX);

	private FileUtil() {

	}

	/**
	 * Name of the expression that getReader evaluates on the file node to obtain the path of the
	 * file on disk.
	 */
	public static final String XPATH_EXPRESSION_PATH = "INTERNAL_PATH";
	private static final Logger LOGGER = LogManager.getLogger(FileUtil.class);

	/**
	 * A parsed cell that begins with this marker is treated as having been enclosed by the string
	 * delimiter: the marker is stripped before use, and in getDelimitedFieldDescriptor the column
	 * is then forced to String.
	 */
	private static final String IS_ENCLOSE_BY_DELIMITER = "¤£str£¤";

	/**
	 * Lets every getter accept a file node or any node below it, such as a field or record.
	 */
	private static MdNode getMdFile(MdNode node) throws XPathExpressionException {
		return (MdNode) node.evaluateMdNode("ancestor-or-self::file[1]");
	}

	/**
	 * Returns the attribute as evaluateMdString gives it, without the null-to-empty mapping that
	 * getDecimalSeparator applies; the empty string comes only from a failed XPath.
	 */
	private static String getFieldSeparator(MdNode node) {
		try {
			final MdNode file = getMdFile(node);

			return file.evaluateMdString("@fieldSeparator");
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);
		}
		return "";
	}

	private static String getDecimalSeparator(MdNode node) {
		try {
			final MdNode file = getMdFile(node);
			final String result = file.evaluateMdString("@decimalSeparator");
			return result == null ? "" : result;
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);
		}
		return "";
	}

	/**
	 * Rebuilds one fixed-width line: the i-th cell is padded by Util.rightPad to the size of the
	 * i-th descriptor and appended. Cells beyond the descriptor list are dropped, and a null
	 * descriptor leaves its cell at its own length.
	 */
	private static String formatFields(List<String> fields, List<FieldDescriptor> list) {
		int i = 0;
		StringBuilder result = new StringBuilder();
		for (String field : fields) {
			if (list.size() > i) {
				FieldDescriptor fd = list.get(i++);
				if (field.startsWith(IS_ENCLOSE_BY_DELIMITER)) {
					field = field.substring(IS_ENCLOSE_BY_DELIMITER.length());
				}
				if (fd != null) {
					field = ("" + Util.rightPad(field, fd.size));
				}
				result.append(field);
			}
		}
		return result.toString();
	}

	private static String getFieldDelimiter(MdNode node) {
		try {
			final MdNode file = getMdFile(node);

			return file.evaluateMdString("@stringDelimiter");
		} catch (final XPathExpressionException e) {

			LOGGER.warn("Unexpected", e);

		}
		return "";
	}

	/**
	 * Only a plain digit string counts; an absent, empty or signed value such as "-1" gives 0
	 * lines to skip.
	 */
	private static int getLineToSkip(MdNode node) {
		try {
			final MdNode file = getMdFile(node);

			final String value = file.evaluateMdString("@lineToSkip");

			if (value != null && !value.equals("") && value.matches("\\d*")) {
				return Integer.valueOf(value);
			}
		} catch (final XPathExpressionException e) {

			LOGGER.warn("Unexpected", e);

		}
		return 0;

	}

	private static String getEscapeChar(MdNode node) {
		try {
			final MdNode file = getMdFile(node);
			final String result = file.evaluateMdString("@escapeChar");
			return result == null ? "" : result;
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);

		}
		return "";
	}

	/**
	 * Read from the given node itself, not from its file ancestor, as are the decimal, type and
	 * size getters below.
	 */
	private static String getFieldFormat(MdNode node) {
		try {
			return node.evaluateMdString("@format");
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);

		}
		return "";
	}

	private static int getFieldDecimal(MdNode node) {
		try {
			final String value = node.evaluateMdString("@decimal");
			if (value != null && !value.equals("") && value.matches("\\d*")) {
				return Integer.valueOf(value);
			}
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);

		}
		return 0;
	}

	/**
	 * Overwrites the descriptor with what the metadata node already declares; a missing size or
	 * decimal becomes 0 and a missing type an empty string.
	 */
	public static void synchronizeFieldDescriptor(FieldDescriptor fd, MdNode node) {
		fd.name = node.getName();
		fd.position = node.getPosition().intValue();
		fd.format = getFieldFormat(node);
		fd.decimal = getFieldDecimal(node);
		fd.size = getFieldSize(node);
		fd.type = getFieldType(node);
	}

	public static String getType(MdNode node) {
		try {
			final MdNode file = getMdFile(node);
			final String result = file.evaluateMdString("@type");
			return result == null ? "" : result;
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);
		}
		return "";
	}

	private static String getFieldType(MdNode node) {
		try {
			final String result = node.evaluateMdString("@type");
			return result == null ? "" : result;
		} catch (final XPathExpressionException e) {

			LOGGER.warn("Unexpected", e);

		}
		return "";
	}

	private static int getFieldSize(MdNode node) {
		try {
			final String value = node.evaluateMdString("@size");

			if (value != null && !value.equals("") && value.matches("\\d*")) {
				return Integer.valueOf(value);
			}
		} catch (final XPathExpressionException e) {

			LOGGER.warn("Unexpected", e);

		}
		return 0;
	}

	/**
	 * A new parser is built for every line. A NoClassDefFoundError from the parser classes is
	 * rethrown as IllegalArgumentException so callers deal with an ordinary exception instead of
	 * an Error.
	 */
	private static List<String> parseDelimitedLine(final String line, final String fieldSeparator,
			String fieldDelimiter) {
		try {
			DelimitedLineParser dlp = new DelimitedLineParser(fieldSeparator, fieldDelimiter, null);
			dlp.parse(line);

			List<String> list = new ArrayList<>();
			while (dlp.hasNext()) {
				list.add(dlp.next().getData());
			}
			return list;
		} catch (NoClassDefFoundError exc) {
			throw new IllegalArgumentException(exc);
		}
	}

	static final FileUtil INSTANCE = new FileUtil();

	/**
	 * Infers one descriptor per header column from up to limit lines of a delimited file, read
	 * after the header and the lines to skip, as in getPreviewData and getFormatedData.
	 */
	public static List<FieldDescriptor> getDelimitedFieldDescriptor(MdNode node, int limit, int stringMinSize,
			int stringSafetyMargin, boolean determineDataType, final int numericMinSize,
			final int numericSafetyMargin) throws XPathExpressionException, IOException {
		// get buffered reader for each mono

		try (ReaderWrapper reader = new ReaderWrapper(getReader(node, false),
				getHeaderPosition(node), getLineToSkip(node), limit)) {

			List<FieldDescriptor> result = null;

			// Read again for naming: only a positive header position lets header cells become
			// field names.
			final int headerPosition = getHeaderPosition(node);
			final String fieldSeparator = StringUtils.decodeHexString(getFieldSeparator(node), false);
			final String fieldDelimiter = StringUtils.decodeHexString(getFieldDelimiter(node), false);

			final String decimalSeparator = getDecimalSeparator(node);

			if (fieldSeparator != null) {
				String headerLine = reader.headerLine;
				String line = reader.readLine();

				// Without a header line the first data line supplies the column count and names,
				// and is still sampled as data below.
				headerLine = headerLine == null ? line : headerLine;

				if (headerLine != null) {
					final List<String> headerCells = parseDelimitedLine(headerLine, fieldSeparator, fieldDelimiter);

					int index = 0;
					result = new ArrayList<>(headerCells.size());
					// index counts every line read, empty ones included; a limit of -1 means no
					// limit here.
					while (line != null && (index < limit || limit == -1)) {
						index++;

						if (!line.isEmpty()) {
							List<String> cells = parseDelimitedLine(line, fieldSeparator, fieldDelimiter);

							int j = 0;
							// Columns follow the header cells: extra cells in a data line are
							// ignored, and a line with fewer cells feeds an empty value to the
							// missing columns, which cannot change an established type but still
							// applies the size minimum.
							for (String name : headerCells) {
								if (j >= result.size()) {
									result.add(new FieldDescriptor());
								}

								FieldDescriptor fd = result.get(j);

								if (fd.position == -1) {
									fd.position = j + 1;
								}

								if (fd.name == null || fd.name.isEmpty()) {

									// Example: a header cell "1.prix" becomes "1_prix", then
									// "A1_prix" because a name must start with a letter. With no
									// header, or a blank cell, the name is "F" plus the 1-based
									// column number and noName is left as it was.
									if (headerPosition > 0 && headerCells.size() > j && name != null && !name.isEmpty()
											&& !name.equals(IS_ENCLOSE_BY_DELIMITER)) {
										String fieldName = name;
										if (fieldName.startsWith(IS_ENCLOSE_BY_DELIMITER)) {
											fieldName = fieldName.substring(IS_ENCLOSE_BY_DELIMITER.length());
										}
										fieldName = fieldName.replace(".", "_");
										fieldName = fieldName.replace("'", "_");
										fieldName = deAccent(fieldName);

										if (!fieldName.substring(0, 1).matches("[A-Za-z]")) {
											fieldName = "A" + fieldName;
										}
										fd.name = fieldName.trim();
										fd.noName = false;
									} else {
										fd.name = "F" + (j + 1);
									}
								}

								if (cells.size() > j) {
									String data = cells.get(j);
									data = data == null ? "" : data;
									String forceType = null;

									// The marker means the value was quoted, so the column is
									// forced to String whatever the value looks like.
									if (data != null && data.startsWith(IS_ENCLOSE_BY_DELIMITER)) {
										data = data.substring(IS_ENCLOSE_BY_DELIMITER.length());
										forceType = "String";
									}

									updateFieldDescriptor(fd, data, decimalSeparator, forceType, stringMinSize,
											stringSafetyMargin, determineDataType, numericMinSize, numericSafetyMargin);
								} else {
									updateFieldDescriptor(fd, "", decimalSeparator, null, stringMinSize,
											stringSafetyMargin, determineDataType, numericMinSize, numericSafetyMargin);

								}
								j++;
							}
						}
						line = reader.readLine();
					}

					// A column that only saw empty values becomes String, and a String column
					// still of size 0 gets stringMinSize, or 50 when no positive minimum was
					// given. If a header was read but no data line, the result is an empty list.
					for (final FieldDescriptor fd : result) {
						if (fd.type.equals("Empty")) {
							fd.type = "String";
						}
						if (fd.size == 0) {
							if (fd.type.equals("String")) {
								if (stringMinSize > 0) {
									fd.size = stringMinSize;
								} else {
									fd.size = 50;
								}
							}
						}
					}
				}

			}
			return result;
		}
	}

	/**
	 * NFD splits accented letters into a base letter plus combining marks, which are then removed,
	 * so "é" becomes "e".
	 */
	private static String deAccent(String str) {
		String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(nfdNormalizedString).replaceAll("");
	}

	/**
	 * 0, also used when the attribute is absent or not a digit string, means no header line.
	 */
	static int getHeaderPosition(MdNode node) {
		try {
			final MdNode file = getMdFile(node);

			final String value = file.evaluateMdString("@header");

			if (value != null && !value.equals("") && value.matches("[0-9]*")) {
				return Integer.valueOf(value);
			}
		} catch (final XPathExpressionException e) {
			LOGGER.warn("Unexpected", e);

		}
		return 0;
	}

	/**
	 * Folds one sample value into fd, so calling it for every line of a column widens its type,
	 * size and decimals step by step. With determineDataType false the column is always String,
	 * and a non-null forceType overrides detection. The type is tested on the trimmed value, while
	 * the size uses the untrimmed input length.
	 */
	public static void updateFieldDescriptor(final FieldDescriptor fd, final String input, final String decimalSeparator,
			final String forceType, final int stringMinSize, final int stringSafetyMargin,
			boolean determineDataType, final int numericMinSize, final int numericSafetyMargin) {

		// trim the input string
		final String trim = input.trim();

		// if datastructure char set as '\\.' we replace by '\\\\.' For
		// regex
		String decodedSeparator = StringUtils.decodeHexString(decimalSeparator, true);
		decodedSeparator = decodedSeparator.replace("\\.", "\\\\\\\\.");

		if (!determineDataType) {
			fd.type = "String";
		} else {

			if (forceType == null) {
				String tmpFormat = null;

				String tmpType = "Empty";

				// Once a column is String no later value can change it, so detection is skipped
				// and tmpType stays Empty.
				if (fd.type != null && fd.type.equals("String")) {

				} else if (trim.isEmpty()) {
					tmpType = "Empty";

				} else if (trim.matches("[-]?[0-9]*[" + decodedSeparator + "]?[0-9]*")) {
					tmpType = "Numeric";
				} else if (trim.matches(DATE_REGEX)) {
					tmpType = "Date";

					Matcher matcher = DATE_PATTERN.matcher(trim);
					matcher.matches();

					// The format repeats the separators found, e.g. "yyyy/MM/dd" when the value
					// uses slashes.
					tmpFormat = String.format("yyyy%sMM%sdd", matcher.group(4), matcher.group(6));

					if (matcher.group(8) != null) {
						tmpType = "Timestamp";
						// A T between date and time is quoted so the format reads it as a literal;
						// dashes, a space and colons give "yyyy-MM-dd HH:mm".
						tmpFormat = String.format("%s%sHH%smm", tmpFormat,
								matcher.group(9).equals("T") ? "'T'" : matcher.group(9), matcher.group(11));

						if (matcher.group(13) != null) {
							tmpFormat = String.format("%s%sss", tmpFormat, matcher.group(14));
							// One S is appended per fraction digit, so one to three digits give S
							// to SSS after the fraction separator.
							if (matcher.group(16) != null) {
								tmpFormat = String.format("%s%s", tmpFormat, matcher.group(17));
								if (matcher.group(18) != null) {
									tmpFormat = String.format("%s%s", tmpFormat, "S");
								}
								if (matcher.group(19) != null) {
									tmpFormat = String.format("%s%s", tmpFormat, "S");

								}
								if (matcher.group(20) != null) {
									tmpFormat = String.format("%s%s", tmpFormat, "S");
								}
							}
						}
					}

				} else {
					tmpType = "String";
				}

				// The first non-empty value fixes type and format. Afterwards, any non-empty value
				// of another type turns the column into String. The format is never revised, so a
				// column mixing Date and Timestamp values ends as String.
				if (fd.type == null || fd.type.equals("Empty")) {
					fd.type = tmpType;
					fd.format = tmpFormat;
				} else {
					if (!tmpType.equals("Empty")) {
						if (!fd.type.equals(tmpType)) {
							fd.type = "String";
						}
					}
				}
			} else {
				fd.type = forceType;
			}

		}

		// Size only grows: Numeric and String add their safety margin and are then raised to their
		// minimum, while Date, Timestamp and Empty use the bare length. Example: a String value
		// "abc" with margin 2 and minimum 10 gives 5, raised to 10; a column already at 12 stays
		// 12.
		final Integer currentSize = fd.size == null ? 0 : fd.size;
		Integer tmpSize = input.length();

		if (fd.type.equals("Numeric")) {
			tmpSize = tmpSize + numericSafetyMargin;
			if (numericMinSize > 0) {
				if (numericMinSize > tmpSize) {
					tmpSize = numericMinSize;
				}
			}
		} else if (fd.type.equals("String")) {
			tmpSize = tmpSize + stringSafetyMargin;
			if (stringMinSize > 0) {
				if (stringMinSize > tmpSize) {
					tmpSize = stringMinSize;
				}
			}
		}

		fd.size = currentSize > tmpSize ? currentSize : tmpSize;

		if (fd.type.equals("Numeric")) {

			// Only a separator followed by at least one digit counts; the digits after it give the
			// decimals and the largest count is kept, so "3,125" after "1,5" leaves 3. Any other
			// type clears decimal.
			if (trim.matches("[-]?[0-9]*[" + decodedSeparator + "][0-9]+")) {
				int currentDecimal = trim.substring(trim.indexOf(decodedSeparator) + 1).length();

				if (fd.decimal == null || currentDecimal > fd.decimal) {
					fd.decimal = currentDecimal;
				}

			}
		} else {
			// reset decimals to null
			fd.decimal = null;
		}
	}

	/**
	 * Two passes over the same sample. The first keeps only offsets at which every line starts a
	 * word, meaning a non-space after a space or at line start; the second cuts each line at those
	 * offsets and feeds the slices to updateFieldDescriptor with no margins or minimums. Example:
	 * "AB  CD" proposes offsets 0 and 4, and a later "ABCDEF" removes 4 because 'E' there follows
	 * 'D'.
	 */
	public static List<FieldDescriptor> getPositionalFieldDescriptor(MdNode node, int limit, boolean determineDataType)
			throws XPathExpressionException, IOException {
		{

			List<FieldDescriptor> result = null;

			List<Integer> positions = new ArrayList<>();

			final int header = getHeaderPosition(node);

			final String decimalSeparator = getDecimalSeparator(node);

			try (ReaderWrapper reader = new ReaderWrapper(getReader(node, false), header, getLineToSkip(node),
					limit)) {
				String line = reader.readLine();
				// An empty sample returns null, not an empty list.
				if (line == null) {
					return result;
				}
				int index = 1;

				while (line != null) {
					int j = 0;
					char precChar = ' ';
					while (j < line.length()) {
						char c = line.charAt(j);

						if (index == 1) {
							if (c != ' ' && precChar == ' ') {

								positions.add(j);
							}
						} else if (c == ' ' || precChar != ' ') {
							positions.remove((Integer) j);
						}

						j++;
						precChar = c;
					}
					line = reader.readLine();
					index++;
				}

				// Offset 0 is always a column start, even when the first line begins with spaces.
				if (!positions.contains(0)) {
					positions.add(0);
				}
				Collections.sort(positions);
			}

			try (ReaderWrapper reader = new ReaderWrapper(getReader(node, false), header, getLineToSkip(node),
					limit)) {

				String headerLine = reader.headerLine;
				String line = reader.readLine();

				headerLine = headerLine == null ? line : headerLine;

				result = new ArrayList<>(positions.size());

				while (line != null) {
					int j = 0;
					for (Integer position : positions) {
						int start = position;

						// A line too short to reach this column only logs a warning; j still
						// advances so later columns stay aligned.
						if (line.length() > start) {

							String value = "";
							if (j + 1 < positions.size()) {
								value = line.substring(start, Math.min(positions.get(j + 1), line.length()));
							} else {
								value = line.substring(start);
							}

							if (j >= result.size()) {
								result.add(new FieldDescriptor());
							}

							FieldDescriptor fd = result.get(j);

							if (fd.position == -1) {
								fd.position = j + 1;
							}

							// Header names are the header line sliced at the same offsets and
							// clipped to its length; unlike the delimited case they are neither
							// trimmed nor prefixed with a letter.
							if (fd.name == null) {
								if (header > 0) {

									String name = null;
									if (j + 1 < positions.size()) {
										name = headerLine.substring(Math.min(start, headerLine.length()),
												Math.min(positions.get(j + 1), headerLine.length()));
									} else {
										name = headerLine.substring(Math.min(start, headerLine.length()));
									}
									String fieldName = name.replace(".", "_");
									fieldName = fieldName.replace("'", "_");
									fieldName = deAccent(fieldName);
									fd.name = fieldName;
									fd.noName = false;
								} else {
									fd.name = "F" + (j + 1);
								}
							}

							// Slices keep their padding spaces, so each column's size reaches at
							// least its slice width, except the last column, which runs to the
							// line end.
							updateFieldDescriptor(fd, value, decimalSeparator, null, 0, 0, determineDataType, 0, 0);
						} else {
							LOGGER.warn("erreur de taille de ligne");
						}
						j++;

					}
					line = reader.readLine();
				}

				for (FieldDescriptor fd : result) {

					if (fd.type.equals("Empty")) {
						fd.type = "String";
					}
				}
			}
			return result;

		}
	}

	/**
	 * Names lose one pair of surrounding double quotes and are trimmed; repeated names get a
	 * counter suffix, so "id", "id", "id" become "id", "id_2", "id_3", and physical names are
	 * deduplicated the same way. With positionMode, positions are running offsets from 1, so sizes
	 * 5 and 3 give positions 1 and 6; otherwise the descriptor position is used.
	 */
	public static void reverseWithFileDescriptor(final List<FieldDescriptor> fieldDescriptorList, final MdNode file,
			final boolean updateName, final boolean updateSize, final boolean updateType,
			final boolean updatePhysicalName, final boolean positionMode) {

		List<MdNode> newFields = new ArrayList<>();

		Map<String, Integer> usedNames = new HashMap<>();
		Map<String, Integer> usedPhysicalNames = new HashMap<>();

		boolean noName = false;

		if (fieldDescriptorList != null) {

			int precPosition = 1;

			for (FieldDescriptor fd : fieldDescriptorList) {

				String formattedName = fd.name.trim();
				noName = fd.noName;

				if (formattedName.startsWith("\"")) {
					formattedName = formattedName.substring(1);
				}

				if (formattedName.endsWith("\"")) {
					formattedName = formattedName.substring(0, formattedName.length() - 1);
				}

				formattedName = formattedName.trim();

				// The suffixed name is recorded too, so a later name equal to it gets its own
				// suffix.
				Integer already = usedNames.get(formattedName);

				if (already != null) {
					int i = already;
					i++;
					usedNames.put(formattedName, i);

					formattedName += "_" + i;
					usedNames.put(formattedName, 1);
				} else {
					usedNames.put(formattedName, 1);
				}

				final MdNode newField = MdFactoryHelper.createMdNode("com.stambia.file.field");
				newField.setName(formattedName);
				newField.setSubstituteContainer(file);

				// to insure default value
				for (Property prop : newField.getLevel().getAttribute()) {

					String value = prop.getDefaultValue();

					// Each attribute of the field level gets its default, except size, type,
					// decimal and format, which come from the descriptor; only non-empty values
					// become attributes, so a null decimal adds none. fd.size must be set here.
					if (prop.getCode().equals("size")) {
						value = fd.size.toString();

					} else if (prop.getCode().equals("type")) {
						value = fd.type;
					} else if (prop.getCode().equals("decimal")) {
						value = fd.decimal == null ? null : fd.decimal.toString();
					} else if (prop.getCode().equals("format")) {
						value = fd.format;
					}
					if (value != null && !value.equals("")) {
						final Attribute attr = MdFactoryHelper.createAttribute(prop.getFullCode());
						attr.setValue(value);
						newField.getAttribute().add(attr);
					}
				}

				if (positionMode) {
					newField.setPosition(BigInteger.valueOf(precPosition));
				} else {
					newField.setPosition(BigInteger.valueOf(fd.position));
				}
				precPosition += fd.size;

				final Attribute attr = MdFactoryHelper.createAttribute("com.stambia.file.field.physicalName");

				newField.getAttribute().add(attr);

				// Example: "prix ht" becomes "PRIX_HT", since every non-word character turns into
				// an underscore.
				String pname = deAccent(formattedName).replaceAll("[\\W]", "_");
				pname = pname.toUpperCase();

				already = usedPhysicalNames.get(pname);

				if (already != null) {
					int i = already;
					i++;
					usedPhysicalNames.put(pname, i);

					pname += "_" + i;
					usedPhysicalNames.put(pname, 1);
				} else {
					usedPhysicalNames.put(pname, 1);
				}

				attr.setValue(pname);
				newFields.add(newField);
			}
		}
		// Excluded attributes keep their current values on fields that already exist; the size
		// flag also covers decimal.
		try {

			final List<String> excludeAttributeToUpdate = new ArrayList<>();
			if (!updatePhysicalName) {
				excludeAttributeToUpdate.add("com.stambia.file.field.physicalName");
			}
			if (!updateSize) {
				excludeAttributeToUpdate.add("com.stambia.file.field.size");
				excludeAttributeToUpdate.add("com.stambia.file.field.decimal");
			}
			if (!updateType) {
				excludeAttributeToUpdate.add("com.stambia.file.field.type");
			}

			Map<MdNode, MdNode> reversedMap = new HashMap<>();

			// noName holds the flag of the last descriptor processed, and that one flag decides
			// for every new field whether it pairs with the existing field at the same index or
			// the one with the same name.
			for (MdNode n : newFields) {
				reversedMap.put(n,
						noName ? file.getNodeByPosition(n.getDefType(), newFields.indexOf(n))
								: file.getNodeByName(n.getDefType(), n.getName()));
			}

			// A ReverseException is only logged, so callers get no signal that the merge failed.
			final IncrementalReverser reverser = new IncrementalReverser(file, reversedMap, excludeAttributeToUpdate,
					updateName, null, null,
					noName ? IncrementalReverser.DefaulteverseMatchingStrategy.ByPosition
							: IncrementalReverser.DefaulteverseMatchingStrategy.ByName,
					null, true);

			reverser.reverse();

		} catch (ReverseException e) {
			LOGGER.warn("Unexpected", e);
		}

	}

	/**
	 * Builds a filter tree mirroring the record and file children of node, depth first; each child
	 * set is attached to its parent before its own children are read. The read context is a stub
	 * returning 0 for position and start time.
	 */
	private static MetadataFilterSet getFilterSet(MdNode node, MetadataFilterSet parent)
			throws XPathExpressionException {

		MetadataFilterSet filterSet = new MetadataFilterSet(new IReadContext() {

			@Override
			public int position() {
				return 0;
			}

			@Override
			public long startTimeStamp() {
				return 0;
			}
		});

		filterSet.setName(node.getName());
		// Absent or unparsable values fall back: ancestor level 0, occurrence number, size and
		// start -1.
		try {
			filterSet.setAncestorLevel(Integer.valueOf(node.evaluateMdString("@ancestorLevel")));
		} catch (Exception e) {
			filterSet.setAncestorLevel(0);
		}

		try {
			filterSet.setOccurenceNumber(Integer.valueOf(node.evaluateMdString("@occurenceNumber")));
		} catch (Exception e) {
			filterSet.setOccurenceNumber(-1);
		}
		try {
			filterSet.setOccurenceSize(Integer.valueOf(node.evaluateMdString("@occurenceSize")));
		} catch (Exception e) {
			filterSet.setOccurenceSize(-1);
		}
		try {
			filterSet.setOccurenceStart(Integer.valueOf(node.evaluateMdString("@occurenceStart")));
		} catch (Exception e) {
			filterSet.setOccurenceStart(-1);
		}

		if (parent != null) {
			filterSet.setParent(parent);
			parent.addChildren(node.getName(), filterSet);
		}

		Object filterResult = node.evaluateMdSet("filter");

		if (filterResult instanceof List) {

			List<MetadataFilter> filters = new ArrayList<>();
			for (Object item : ((List) filterResult)) {
				MdNode filter = (MdNode) item;

				// Filter defaults: operator StartsWith, start 1, length -1, ancestor level 0;
				// "not" is true only for the text "true" in any case, as Boolean.valueOf gives
				// false otherwise, null included.
				String value = filter.evaluateMdString("@value");

				MetadataFilter mdFilter = new MetadataFilter();
				mdFilter.setTest(value);

				try {
					MetadataFilter.Operator op = MetadataFilter.Operator.valueOf(filter.evaluateMdString("@operator"));
					mdFilter.setOperator(op);
				} catch (Exception e) {
					mdFilter.setOperator(MetadataFilter.Operator.StartsWith);
				}
				try {
					mdFilter.setStartsAt(Integer.valueOf(filter.evaluateMdString("@start")));
				} catch (Exception e) {
					mdFilter.setStartsAt(1);
				}
				try {
					mdFilter.setLength(Integer.valueOf(filter.evaluateMdString("@length")));
				} catch (Exception e) {
					mdFilter.setLength(-1);
				}

				try {
					mdFilter.setNot(Boolean.valueOf(filter.evaluateMdString("@not")));
				} catch (Exception e) {
					mdFilter.setNot(false);
				}

				try {
					mdFilter.setAncestorLevel(Integer.valueOf(filter.evaluateMdString("@ancestorLevel")));
				} catch (Exception e) {
					mdFilter.setAncestorLevel(0);
				}

				filters.add(mdFilter);
			}

			filterSet.addFilter(filters);
		}

		List<MdNode> mdChildren = (List<MdNode>) node.evaluateMdSet("*[name()='record' or name()='file']");

		if (mdChildren != null) {

			for (MdNode child : mdChildren) {
				FileUtil.getFilterSet(child, filterSet);
			}
		} else {
			return filterSet;
		}

		return filterSet;
	}

	/**
	 * The caller owns the returned reader and must close it, which the ReaderWrapper
	 * try-with-resources blocks do. A missing file raises FileNotFoundException before any stream
	 * is opened.
	 */
	private static StambiaBufferedReaderI getReader(final MdNode node, boolean disableFilter)
			throws XPathExpressionException, IOException {

		final MdNode fileMdNode = getMdFile(node);

		final String path = fileMdNode.evaluateXpathExpression(XPATH_EXPRESSION_PATH);

		final String lineSeparator = fileMdNode.evaluateMdString("@lineSeparator");

		String stringDelimiter = fileMdNode.evaluateMdString("@stringDelimiter");
		final String lineSize = fileMdNode.evaluateMdString("@lineSize");

		stringDelimiter = stringDelimiter != null ? StringUtils.decodeHexString(stringDelimiter, true) : null;

		String charsetName = fileMdNode.evaluateMdString("@charsetName");
		String script = fileMdNode.evaluateMdString("@transformScript");
		String scriptLanguage = fileMdNode.evaluateMdString("@transformScriptLanguage");
		final String escapeChar = fileMdNode.evaluateMdString("@escapeChar");
		final String lastLineToSkip = fileMdNode.evaluateMdString("@lastLineToSkip");

		charsetName = charsetName == null || charsetName.isEmpty() ? Charset.defaultCharset().displayName()
				: charsetName;

		final String decodedLineSeparator = lineSeparator != null ? StringUtils.decodeHexString(lineSeparator, false) : null;

		final File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(NLS.bind(Messages.FileUtil_2, path));
		}

		int readerBufferSize = 8192;

		InputStream is = null;

		// The whole-file transform runs unless its language is "disable". If it throws, the raw
		// stream is closed, is stays null and a fresh untransformed stream is opened below.
		if (script != null && !script.isEmpty() && (scriptLanguage == null || !scriptLanguage.equals("disable"))) {

			final FileInputStream raw = new FileInputStream(file);
			try {
				is = TransformInputStreamWithScript.transform(raw, script, scriptLanguage);
			} catch (Exception e) {
				LOGGER.warn("Unexpected", e);
				raw.close();
			}
		}

		final StambiaBufferedReaderI reader = new StambiaBufferedReaderI(
				new InputStreamReader(is != null ? is : new FileInputStream(file), charsetName), readerBufferSize);

		try {
			final String lineScript = fileMdNode.evaluateMdString("@transformLineScript");
			final String lineScriptLanguage = fileMdNode.evaluateMdString("@transformLineScriptLanguage");
			reader.setLineTransformLanguage(lineScriptLanguage);
			reader.setLineTransformScript(lineScript);
		} catch (Exception e) {
			LOGGER.warn("Unexpected", e);
		}

		// Each optional setting sits in its own try, so a missing or bad value, such as a null
		// lastLineToSkip failing parseInt, skips only that setting.
		try {
			reader.setLastLinePosition(Integer.parseInt(lastLineToSkip));
			reader.setMaxLasLineToBuffer(Integer.parseInt(lastLineToSkip));
		} catch (Exception e) {
			LOGGER.warn("Unexpected", e);
		}

		reader.setLineSeparator(decodedLineSeparator);

		try {

			reader.setLineSize(Integer.parseInt(lineSize));
		} catch (Exception e) {
			LOGGER.warn("Unexpected", e);
		}

		try {

			reader.setLineSize(lineSize);
		} catch (Exception e) {
			LOGGER.warn("Unexpected", e);
		}
		// A failure to build the filters is only logged, leaving the reader without a filter set.
		if (!disableFilter) {
			try {
				reader.setFilterSet(getFilterSet(fileMdNode, null));
			} catch (Exception e) {
				LOGGER.warn("Unexpected", e);
			}
		}
		try {
			reader.setMonoSourceName(node.getName());
		} catch (Exception e) {
			LOGGER.warn("Unexpected", e);
		}
		reader.setStringDelimiter(stringDelimiter);
		reader.setEscapeChar(escapeChar);
		return reader;

	}

	/**
	 * Each line read through the wrapper is returned on its own line, with every control
	 * character, tab, carriage return and line feed replaced by "\0", then the escape character
	 * too.
	 */
	public static String getPreviewData(MdNode node, int limit, boolean disableFilter)
			throws XPathExpressionException, IOException {
		StringBuilder result = new StringBuilder();
		// get buffered reader for each mono

		try (ReaderWrapper reader = new ReaderWrapper(getReader(node, disableFilter),
				getHeaderPosition(node), getLineToSkip(node), limit)) {
			// The escape character is used as a regular expression; doubling a backslash makes it
			// match a literal backslash.
			String escapeRegex = getEscapeChar(node);
			// double it in case of \\
			escapeRegex = escapeRegex.replace("\\", "\\\\");

			String line = reader.readLine();

			while (line != null) {
				String replacer = "\0";

				String curr = line.replaceAll("\\p{C}", replacer).replace("\t", replacer).replace("\n", replacer)
						.replace("\r", replacer) + "\n";
				if (!escapeRegex.isEmpty()) {
					curr = curr.replaceAll(escapeRegex, replacer);
				}
				result.append(curr);

				line = reader.readLine();
			}

			return result.toString();
		}
	}

	/**
	 * Each line is split on the field separator and string delimiter, then rebuilt fixed width by
	 * formatFields with the sizes from list.
	 */
	public static String getFormatedData(MdNode node, int limit, List<FieldDescriptor> list)
			throws XPathExpressionException, IOException {
		StringBuilder result = new StringBuilder();
		// get buffered reader for each mono
		try (ReaderWrapper reader = new ReaderWrapper(getReader(node, false),
				getHeaderPosition(node), getLineToSkip(node), limit)) {

			final String fieldSeparator = StringUtils.decodeHexString(getFieldSeparator(node), false);
			final String stringDelimiter = StringUtils.decodeHexString(getFieldDelimiter(node), false);

			String line = reader.readLine();

			while (line != null) {
				final List<String> fields = parseDelimitedLine(line, fieldSeparator, stringDelimiter);
				result.append(formatFields(fields, list));
				result.append("\n");

				line = reader.readLine();
			}
			return result.toString();
		}
	}

}
