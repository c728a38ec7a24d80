/*
 * Reverses database functions into the metadata tree in up to two passes over one connection. The
 * first pass always runs and fills the "User" functions folder, creating the folder in memory when
 * none exists. The second pass runs only when the node is a server and fills the "Standard"
 * folder. Both passes use a fresh JdbcReverse bound to the node and differ in the property that
 * selects the function kind and in what may be deleted. The connection closes once both passes
 * end.
 */
package com.zenriza.jdbc.editor;

import com.zenriza.md.rdbms.JdbcReverse;
import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcReverseFunctions extends JdbcConnectionNew {
  /*
   * (non-Javadoc)
   * 
   * @see com.stambia.md.custom.IExecute#run(java.lang.Object, java.lang.String, java.util.Map)
   */
  @Override
  public Object run(Object object, String configuration, Map<String, String> params)
      throws ExecuteException {
    try {
      try (Connection conn = JDBCHelper.INSTANCE.createJDBCConnection((MdNode) object)) {
        MdNode mdNode = (MdNode) object;
        MdReverse reverse = null;
        try {
          // The first match is used when several folders qualify.
          List folders = (List) mdNode.evaluateMdSet("/functionsFolder[@type='User']");
          MdNode functionsFolder = null;
          if (!folders.isEmpty())
            functionsFolder = (MdNode) folders.get(0);
          // With no folder found, a new one is created and given mdNode as its substitute
          // container instead of being added to it.
          if (functionsFolder == null) {
            functionsFolder = MdFactory.eINSTANCE.createMdNode();
            functionsFolder.setDefType("com.stambia.rdbms.functionFolder");
            functionsFolder.setName(com.zenriza.addons.Messages.JdbcReverseFunctions_1);
            Attribute att = MdFactory.eINSTANCE.createAttribute();
            att.setDefType(functionsFolder.getDefType() + ".type");
            att.setValue(com.zenriza.addons.Messages.JdbcReverseFunctions_3);
            functionsFolder.getAttribute().add(att);

            functionsFolder.setSubstituteContainer(mdNode);
          }
          reverse = new JdbcReverse();
          reverse.setConnection(conn);
          reverse.setConf(configuration);
          reverse.setNode(mdNode);
          // This property selects user-defined functions for the first pass; the second pass sets
          // reverseRdbmsFunctions instead.
          reverse.setProperty("reverseUserFunctions", String.valueOf(true));

          // User functions and their parameters that are gone from the database are removed, while
          // the folder itself is kept.
          Map<String, Boolean> incrementalDelete = new HashMap<>();
          incrementalDelete.put("com.stambia.rdbms.functionFolder", false);
          incrementalDelete.put("com.stambia.rdbms.function", true);
          incrementalDelete.put("com.stambia.rdbms.function.parameter", true);
          Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode = new HashMap<>();
          ReverseUtil.incrementalReverse(
            mdNode,
            reverse,
            conn,
            new Object[] { functionsFolder },
            incrementalDelete, reverseMode);

        } catch (Throwable t) {
          // Any failure closes the reverse before it is rethrown, so the second pass never runs
          // after a first-pass error.
          t.printStackTrace();
          if (reverse != null) {
            reverse.close();
          }
          throw new ExecuteException(t);
        }
        // Standard functions only make sense at server level, so other node types stop after the
        // user pass.
        if (mdNode.getDefType().equals("com.stambia.rdbms.server")) {
          try {
            List folders = (List) mdNode.evaluateMdSet("/functionsFolder[@type='Standard']");
            MdNode functionsFolder = null;
            if (!folders.isEmpty())
              functionsFolder = (MdNode) folders.get(0);
            if (functionsFolder == null) {
              // Mirrors the user-folder creation, but the type attribute is the literal
              // "Standard", matching the XPath lookup above.
              functionsFolder = MdFactory.eINSTANCE.createMdNode();
              functionsFolder.setDefType("com.stambia.rdbms.functionFolder");
              functionsFolder.setName(com.zenriza.addons.Messages.JdbcReverseFunctions_9);
              Attribute att = MdFactory.eINSTANCE.createAttribute();
              att.setDefType(functionsFolder.getDefType() + ".type");
              att.setValue("Standard");
              functionsFolder.getAttribute().add(att);

              functionsFolder.setSubstituteContainer(mdNode);
            }
            reverse = new JdbcReverse();
            reverse.setConnection(conn);
            reverse.setConf(configuration);
            reverse.setNode(mdNode);
            reverse.setProperty("reverseRdbmsFunctions", String.valueOf(true));

            // Nothing is deleted for standard functions: folder, functions and parameters only
            // ever gain or update entries.
            Map<String, Boolean> incrementalDelete = new HashMap<>();
            incrementalDelete.put("com.stambia.rdbms.functionFolder", false);
            incrementalDelete.put("com.stambia.rdbms.function", false);
            incrementalDelete.put("com.stambia.rdbms.function.parameter", false);

            Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode = new HashMap<>();
            ReverseUtil.incrementalReverse(
              mdNode,
              reverse,
              conn,
              new Object[] { functionsFolder },
              incrementalDelete, reverseMode);
          } catch (Throwable t) {
            t.printStackTrace();
            throw new ExecuteException(t);
          } finally {
            // Closes the second-pass reverse whether the pass succeeds or fails.
            if (reverse != null) {
              reverse.close();
            }
          }
        }
      }
    } catch (ExecuteException e) {
      // Rethrown as is, so the ExecuteException from either pass is not wrapped a second time.
      throw e;
    } catch (Exception e) {
      throw new ExecuteException(e);
    }

    return null;
  }
}
