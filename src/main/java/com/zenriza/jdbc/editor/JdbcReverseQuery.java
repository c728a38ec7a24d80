/*
 * Refreshes a query node from the live database. It opens a connection for the node, uses the
 * node's own reverse method bound to it, and runs an incremental reverse on the node's parent that
 * is limited to the node, deleting columns the query no longer returns. The connection is closed
 * in a finally block, and any exception is printed and wrapped in ExecuteException.
 */
package com.zenriza.jdbc.editor;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class JdbcReverseQuery extends JdbcConnectionNew {

  /*
   * (non-Javadoc)
   * 
   * @see com.stambia.md.custom.IExecute#run(java.lang.Object, java.lang.String, java.util.Map)
   */
  @Override
  public Object run(final Object object, final String configuration, final Map<String, String> params) throws ExecuteException {
    try {
      Connection conn = null;

      try {
        conn = JDBCHelper.INSTANCE.createJDBCConnection((MdNode) object);
        // The reverse is run from the parent so that the node itself can be matched and updated as
        // one of its children.
        final MdNode container = (MdNode) ((MdNode) object).eContainer();
        final MdNode mdNode = (MdNode) object;
        // The reverse method comes from the query node, not from a schema.
        final MdReverse reverse = ReverseUtil.retrieveMethod(mdNode);

        reverse.setConnection(conn);
        reverse.setConf(configuration);
        reverse.setNode(mdNode);
        reverse.setProperty("deleteUnexistentColumn", String.valueOf(true));

        Map<String, Boolean> incrementalDelete = new HashMap<>();
        incrementalDelete.put("com.stambia.rdbms.column", true);

        Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode = new HashMap<>();
        ReverseUtil.incrementalReverse(
          container,
          reverse,
          conn,
          new Object[] { mdNode },
          incrementalDelete, reverseMode);

      } finally {
        // conn stays null when opening it failed, so the close is skipped.
        if (conn != null) {
          conn.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new ExecuteException(e);
    }
    return null;
  }
}
