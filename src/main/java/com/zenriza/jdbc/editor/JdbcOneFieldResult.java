/*
 * Runs the SQL query passed in params against the node's connection and shows its single value in
 * a dialog. The connection comes from JdbcConnectionNew.run. Results that are not exactly one
 * column with at least one row give an error dialog instead, and the connection is closed in every
 * case.
 */
package com.zenriza.jdbc.editor;

import com.stambia.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class JdbcOneFieldResult extends JdbcConnectionNew {

  /*
   * (non-Javadoc)
   * 
   * @see com.stambia.md.custom.IExecute#run(java.lang.Object, java.lang.String, java.util.Map)
   */
  @Override
  public Object run(final Object object, final String configuration, final Map<String, String> params) throws ExecuteException {
    Connection conn = (Connection) super.run(object, configuration, params);
    try {
      if (conn != null && !conn.isClosed()) {
        try (Statement st = conn.createStatement()) {
          // The query text comes from the "xPathResult" entry; the ResultSet needs no close of its
          // own, because closing the Statement at the end of this block closes it.
          String query = params.get("xPathResult").toString();
          ResultSet rs = st.executeQuery(query);
          ResultSetMetaData rsm = rs.getMetaData();
          int columnCount = rsm.getColumnCount();
          // Only the first row is read. "SELECT COUNT(*) FROM t" gives one column and shows the
          // count; "SELECT a, b FROM t" gives 2 columns, and an empty result fails rs.next(), so
          // both go to the error branch.
          if (rs.next() && (columnCount == 1)) {
            // An SQL NULL cell is shown as "null".
            String value = String.valueOf(rs.getObject(1));
            // An optional "message" entry overrides the default dialog title.
            String message = params.get("message");
            if (message == null) {
              message = com.zenriza.addons.Messages.JdbcOneFieldResult_2;
            }
            MessageDialog.openInformation(
              Display.getDefault().getActiveShell(),
              message,
              value);
          } else {
            MessageDialog.openError(
              Display.getDefault().getActiveShell(),
              com.zenriza.addons.Messages.JdbcOneFieldResult_3,
              com.zenriza.addons.Messages.JdbcOneFieldResult_4);
          }
        }
      }

    } catch (SQLException e) {
      // SQL errors are reported to the user and not rethrown, so the caller still gets null.
      MessageDialog.openError(
        Display.getDefault().getActiveShell(),
        com.zenriza.addons.Messages.JdbcOneFieldResult_5,
        e.getMessage());
      e.printStackTrace();
    } finally {
      // Runs after success or SQL failure alike, so the connection opened by super.run never
      // outlives the call.
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }
}
