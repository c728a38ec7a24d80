package com.zenriza.md.file;

import com.zenriza.jdbc.editor.JDBCHelper;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class JdbcFile implements IExecute {

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		MdNode mdNode = (MdNode) object;

		try {
			
			// The query text comes from the xPathResult parameter. Connection and statement are
			// closed before the text is returned, and any failure is rethrown as ExecuteException.
			try (Connection con = JDBCHelper.INSTANCE.createJDBCConnection(mdNode);
				 Statement st = con.createStatement()) {
				String query = params.get("xPathResult");

				return executeQuery(st,query);

			}
			
		} catch (Exception e) {	
			throw new ExecuteException(e);
		} 
	}
	
	public static String executeQuery(Statement st, String query) throws SQLException {

		ResultSet rs = null;
		try {
			StringBuilder retour = new StringBuilder();
			st.execute(query);
			rs = st.getResultSet();
			if (rs == null) // an update, insert or DDL statement: it ran, and its table is empty
				return retour.toString();
			
			ResultSetMetaData rsm = rs.getMetaData();
			int nb = rsm.getColumnCount();
			// Indexed like JDBC columns, from 1; slot 0 is unused.
			int[] widths = new int[nb + 1];

			for (int i = 1; i <= nb; i++) {
				// Headers are at most 50 wide (a text column reports 2147483647), and at least as wide
				// as the label (a numeric column without precision reports 0).
				int precision = Math.max(Math.min(rsm.getPrecision(i), 50), rsm.getColumnLabel(i).length());
				String label = rightPad(rsm.getColumnLabel(i),precision) + "  ";
				retour.append(label);
				// Each row value is padded to its header width: label ID with precision 10 gives
				// 12 characters. Longer values are not cut.
				widths[i] = label.length();
			}

			// at most 100 rows are rendered
			int max = 100;
			int j = 0;
			while (rs.next() && j++ < max) {
				retour.append("\n");
				for (int i = 1; i <= nb; i++) {
					String value = rs.getObject(i) != null ? rs.getObject(i).toString() : "";
					retour.append(rightPad(value, widths[i]));
				}
			}

			return retour.toString();
		} finally 
		{
		  if (rs != null) rs.close();
		}
	}
	
	private static String rightPad(String val, int nb) {
		// a width below 1 (an empty label of precision 0) is no valid format
		return String.format("%-"+Math.max(nb, 1)+"s", val);
	}

}
