/*
 * Implements the IExecute action that hands back an open JDBC connection for a metadata node. It
 * resolves the connection through JDBCHelper's shared instance and wraps any failure in
 * ExecuteException; the subclasses reuse this through super.run or call JDBCHelper directly.
 */
package com.zenriza.jdbc.editor;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.util.Map;

public class JdbcConnectionNew implements IExecute {
  public static final String SERVER = "com.stambia.rdbms.server";


  @Override
  public Object run(final Object object, final String configuration, final Map<String, String> params) throws ExecuteException {
    Connection conn = null;

    MdNode node = null;
    // Any other object leaves node null, and it is still passed on.
    if (object instanceof MdNode) {
      node = (MdNode) object;
    }

    try {

      conn = JDBCHelper.INSTANCE.createJDBCConnection(node);

    } catch (Exception e) {
      throw new ExecuteException(e);
    }
    return conn;
  }
}
