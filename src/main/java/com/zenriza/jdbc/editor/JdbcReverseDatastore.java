/*
 * Refreshes one datastore node from the live database. It opens a connection for the node, takes
 * the reverse method of the node's first schema ancestor, and runs an incremental reverse limited
 * to that node, with column deletion switched on. The connection is closed by try-with-resources,
 * and any failure, including a node with no schema ancestor, becomes an ExecuteException.
 */
package com.zenriza.jdbc.editor;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcReverseDatastore extends JdbcConnectionNew {

  /*
   * (non-Javadoc)
   *
   * @see com.stambia.md.custom.IExecute#run(java.lang.Object, java.lang.String, java.util.Map)
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object run(final Object object, final String configuration, final Map<String, String> params) throws ExecuteException {
    try {
      try (Connection conn = JDBCHelper.INSTANCE.createJDBCConnection((MdNode) object)) {
        final MdNode mdNode = (MdNode) object;
        // get(0) takes the first schema ancestor; a node outside any schema makes it throw, and
        // the outer catch wraps that.
        final MdNode schema = ((List<MdNode>) mdNode.evaluateMdSet("ancestor::schema")).get(0);
        final MdReverse reverse = ReverseUtil.retrieveMethod(schema);
        reverse.setConnection(conn);
        reverse.setConf(configuration);
        reverse.setProperty("deleteUnexistentColumn", String.valueOf(true));

        // Keyed by node type: only columns are deleted when they are missing from the database.
        Map<String, Boolean> incrementalDelete = new HashMap<>();
        incrementalDelete.put("com.stambia.rdbms.column", true);
        // An empty strategy map is passed; no custom matching is set for any type.
        Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode = new HashMap<>();
        // Only mdNode is reversed. Columns no longer in the table are removed, as the property set
        // above says.
        ReverseUtil.incrementalReverse(
          schema,
          reverse,
          conn,
          new Object[] { mdNode },
          incrementalDelete, reverseMode);
      }
    } catch (Exception e) {
      throw new ExecuteException(e);
    }

    return null;
  }
}
