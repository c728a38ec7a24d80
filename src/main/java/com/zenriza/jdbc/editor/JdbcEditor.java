package com.zenriza.jdbc.editor;

import com.zenriza.ui.sql.ISQLDictionary;
import com.zenriza.ui.sql.ISQLEditorInput;
import com.zenriza.ui.sql.SQLDictionary;
import com.stambia.md.MdNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;

public class JdbcEditor extends JdbcConnectionNew {

  private final Logger logger = LogManager.getLogger(getClass());

  /**
   * In-memory input: exists() is false and there is no persistable element, so the workbench
   * cannot restore this editor later.
   */
  private class SQLEditorInput implements ISQLEditorInput {
    private String          name;
    private String          sql;
    private ISQLDictionary  dictionary;
    private MdNode          mdNode;

    /**
     * The constructor.
     */
    SQLEditorInput(final String name, final MdNode server, final String sql, final ISQLDictionary dictionary) {
      this.name = name;
      this.sql = sql;
      this.dictionary = dictionary;
      // May be null when no server was found; getConnectionId then gives null.
      this.mdNode = server;
    }

    /**
     * Returns whether the editor input exists. <p>This method is primarily used
     * to determine if an editor should be automatically closed when the resource
     * it is based on is deleted.
     *
     * @return <code>true</code> if the editor input exists; <code>false</code> otherwise
     */
    @Override
	public boolean exists() {
      return false;
    }

    /**
     * Returns the image descriptor for this input.
     *
     * @return the image descriptor or <code>null</code> if no image is available
     *
     */
    @Override
	public ImageDescriptor getImageDescriptor() {
      return null;
    }

    /**
     * Returns the name of this editor input for display purposes.
     * <p>
     * For instance, when the input is from a file, the return value is
     * likely to be the file's name; when the input is a file on the
     * internet, the return value is likely to be the URL.
     * </p>
     *
     * @return the name string; never <code>null</code>
     */
    @Override
	public String getName() {
      return this.name;
    }

    /**
     * Returns the object that can be used to recreate this object.
     *
     * @return the persistence object, or <code>null</code> if none
     *
     */
    @Override
	public IPersistableElement getPersistable() {
      return null;
    }

    /**
     * Returns the text string used to populate the hover for this editor input.
     *
     * @return the text string used to populate the hover; never <code>null</code>
     */
    @Override
	public String getToolTipText() {
      return getName();
    }

    /**
     * Returns an object which is an instance of the given class
     * associated with this object. Returns <code>null</code> if
     * no such object can be found.
     *
     * @param adapter the adapter class to look up
     * @return a object castable to the given class, or <code>null</code>
     *    if this object does not have an adapter for the given class
     */
    @Override
	public <T> T getAdapter(final Class<T> adapter) {
      // Only MdNode is adapted, and the result is the server node, which may be null.
      if (adapter == MdNode.class) {
        return adapter.cast(this.mdNode);
      }

      return null;
    }

    @Override
    public String getSQL() {
      return this.sql;
    }

    @Override
    public ISQLDictionary getDictionary() {
      return this.dictionary;
    }

    @Override
    public String getConnectionId() {
      return this.mdNode == null ? null : this.mdNode.getId();
    }
  }

  /**
   * Flat dictionary entry: it never has children, and its data is the label itself.
   */
  private class MdItem implements ISQLDictionary.Item {
    String label;
    MdItem(final String label) {
      this.label = label;
    }
    @Override
    public String getLabel() {
      return this.label;
    }
    @Override
    public List<ISQLDictionary.Item> getChildren() {
      // Shared immutable list, so callers cannot add children through it.
      return Collections.EMPTY_LIST;
    }
    @Override
    public Object getData() {
      return this.label;
    }
  }

  /**
   * Opens the SQL editor on the node's server without opening a connection. Any failure is shown
   * in an error dialog, and null is always returned.
   */
  @Override
  public Object run(final Object object, final String configuration, final Map<String, String> params) {
    try {
      /*
       * The JDBC connection block contains a direct reference to the INTERNAL jdbc server
       * Descriptor, if this is not present, fall back to the first enclosing server tag.
       */
      MdNode server = null;
      try {
        server = (MdNode) ((MdNode) object).evaluateXpathExpressionMdNode("INTERNAL_JDBC_SEVER_REF");
        if (server == null) {
          server = (MdNode) ((MdNode) object).evaluateMdNode("ancestor-or-self::*[name()='server'][1]");
        }
      } catch (XPathExpressionException e) {
    	 // An XPath error leaves server null; the editor still opens, with an empty dictionary.
    	 logger.warn("unexpected", e);
      }

      String sql = null;
      if (params != null) {
        // The SQL shown in the editor comes from the xPathResult parameter and stays null when
        // params is null.
        sql = params.get("xPathResult");
      }

      // Schema names are added first, then table names of the datastores one level below any child
      // of the server.
      ISQLDictionary dictionary = new SQLDictionary();
      List<String> names = null;
      try {
        if (server != null) {
          names = (List<String>) server.evaluateMdSet("schema/@TABLE_SCHEM/string()");
          if (names != null) {
            names.forEach(n -> dictionary.addItem(new MdItem(n)));
          }
        }
      } catch (XPathExpressionException e) {
    	// A failed schema lookup is logged at debug level only and does not stop the table lookup.
    	logger.debug("unexpected", e);
      }
      try {
        if (server != null) {
          // names is reused; the schema names were already copied into the dictionary.
          names = (List<String>) server.evaluateMdSet("*/datastore/@TABLE_NAME/string()");
          if (names != null) {
            names.forEach(n -> dictionary.addItem(new MdItem(n)));
          }
        }
      } catch (XPathExpressionException e) {
    	 logger.debug("unexpected", e);
      }

      // Must run on the UI thread; the id must match the registered SQL editor.
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
        new SQLEditorInput(((MdNode) object).getName(), server, sql, dictionary),
        "com.zenriza.ui.sql.sqlEditor");
    } catch (Exception e) {
      MessageDialog.openError(
        Display.getDefault().getActiveShell(),
        com.zenriza.addons.Messages.JdbcEditor_6,
        e.getMessage());
    }
    return null;
  }

}
