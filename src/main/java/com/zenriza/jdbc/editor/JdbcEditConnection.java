/*
 * Opens the connection dialog for the selected metadata node instead of returning a connection;
 * configuration and params are ignored and null is returned.
 */
package com.zenriza.jdbc.editor;

import com.zenriza.jdbc.editor.connection.ConnectionDialog;
import com.stambia.md.MdNode;

import java.util.Map;

import org.eclipse.swt.widgets.Display;

public class JdbcEditConnection extends JdbcConnectionNew {
  /*
   * (non-Javadoc)
   * 
   * @see com.stambia.md.custom.IExecute#run(java.lang.Object, java.lang.String, java.util.Map)
   */
  @Override
  public Object run(final Object object, final String configuration, final Map<String, String> params) {
    // Display.getCurrent() is null off the UI thread, so run must be called on it; a non-MdNode
    // object fails the cast.
    ConnectionDialog dialog = new ConnectionDialog(
      Display.getCurrent().getActiveShell(),
      Messages.JdbcEditConnection_0,
      Messages.JdbcEditConnection_0,
      (MdNode) object
    );
    dialog.open();
    return null;
  }
}
