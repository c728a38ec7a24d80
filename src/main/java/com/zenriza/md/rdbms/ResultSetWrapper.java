/*
 * Wraps a ResultSet in two dynamic proxies, one for the set and one for its metadata.
 * createWrapper reads the metadata once into a map from upper-cased column names to indexes. Calls
 * naming a column by String are rewritten to the int-indexed ResultSet method through that map;
 * other calls go straight to the wrapped set.
 */
package com.zenriza.md.rdbms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * A DatabaseMetaData result set seen through one naming rule: columns are known by their label or
 * by their name (InfoMode), whatever the case, and a standard column of the wrapped shape (Type)
 * that the driver does not return reads as SQL NULL. Closing the wrapper closes the wrapped set.
 */
public interface ResultSetWrapper extends ResultSet {

	/**
	 * columnLabel finds a column by its label first and falls back to its name; columnName does
	 * the reverse.
	 */
	enum InfoMode {
		columnLabel, columnName
	}

	enum Type {
		TABLE_TYPE("TABLE_TYPE"),
		CATALOG("TABLE_CAT"),
		SCHEMA("TABLE_SCHEM", "TABLE_CATALOG"),
		TABLE("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
				"SELF_REFERENCING_COL_NAME", "REF_GENERATION"),
		COLUMN("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
				"BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
				"SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
				"SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"),
		PK("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"),
		FK("PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
				"FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME",
				"DEFERRABILITY"),
		FUNCTION("FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME",
				"COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX",
				"NULLABLE", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE");

		/**
		 * Upper-case standard column names, matched against the upper-cased argument.
		 */
		final Set<String> columns;

		Type(String... columns) {
			this.columns = new HashSet<>(Arrays.asList(columns));
		}
	}

	static ResultSetWrapper createWrapper(ResultSet rs, InfoMode m, Type type) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		Map<String, Integer> index = new HashMap<>();
		// Fallback names first: putIfAbsent while counting down keeps the highest index among
		// duplicates.
		for (int i = md.getColumnCount(); i >= 1; i--) {
			String other = m == InfoMode.columnLabel ? md.getColumnName(i) : md.getColumnLabel(i);
			// Locale.ROOT keeps the upper-casing independent of the default locale.
			index.putIfAbsent(other.toUpperCase(Locale.ROOT), i);
		}
		// Own names then overwrite, and counting down leaves the lowest index. With column 1
		// labelled A named X and column 2 labelled X named B, columnLabel mode maps X to 2, A to
		// 1, B to 2.
		for (int i = md.getColumnCount(); i >= 1; i--) {
			String own = m == InfoMode.columnLabel ? md.getColumnLabel(i) : md.getColumnName(i);
			index.put(own.toUpperCase(Locale.ROOT), i);
		}
		ResultSetMetaData metaData = (ResultSetMetaData) Proxy.newProxyInstance(ResultSetWrapper.class.getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, (p, method, args) -> {
					// In columnName mode labels read as names, matching the keys of the index.
					if (m == InfoMode.columnName && method.getName().equals("getColumnLabel")) {
						return md.getColumnName((Integer) args[0]);
					}
					return invoke(md, method, args);
				});
		return (ResultSetWrapper) Proxy.newProxyInstance(ResultSetWrapper.class.getClassLoader(),
				new Class<?>[] { ResultSetWrapper.class }, (p, method, args) -> {
					Class<?>[] params = method.getParameterTypes();
					if (method.getName().equals("getMetaData")) {
						return metaData;
					}
					// Calls with no arguments or a non-String first argument, such as
					// getString(int) or close, pass through.
					if (params.length == 0 || params[0] != String.class || method.getName().equals("getCursorName")) {
						return invoke(rs, method, args);
					}
					Integer column = index.get(((String) args[0]).toUpperCase(Locale.ROOT));
					if (method.getName().equals("findColumn")) {
						if (column == null) {
							throw new SQLException(NLS.bind(Messages.ResultSetWrapper_64, args[0], type));
						}
						return column;
					}
					if (column == null) {
						boolean standard = type.columns.contains(((String) args[0]).toUpperCase(Locale.ROOT));
						// A standard column the driver left out reads as null only through
						// getString and getObject; other getters, and names outside the type's
						// list, throw.
						if (standard && (method.getName().equals("getString") || method.getName().equals("getObject"))) {
							return null;
						}
						throw new SQLException(NLS.bind(Messages.ResultSetWrapper_64, args[0], type));
					}
					// getString(String) becomes getString(int), getObject(String, Class) becomes
					// getObject(int, Class).
					params = params.clone();
					params[0] = int.class;
					Object[] byIndex = args.clone();
					byIndex[0] = column;
					return invoke(rs, ResultSet.class.getMethod(method.getName(), params), byIndex);
				});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the driver's own exception instead of the reflection wrapper.
			throw e.getCause();
		}
	}
}
