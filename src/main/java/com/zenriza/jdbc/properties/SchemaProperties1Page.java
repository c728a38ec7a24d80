/*
 * Property page for a schema node that shows its settings through an anonymous
 * SchemaProperties1Composite bound to the page's metadata node. The composite asks the page for a
 * JDBC connection. That connection is opened lazily on first request, cached in the shared conn
 * field and closed when the page is disposed. Before each visibility change the node's
 * dataStoreFilter expression is evaluated, and only then is the visibility passed to the
 * composite.
 */
package com.zenriza.jdbc.properties;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.composite.SchemaProperties1Composite;
import com.zenriza.jdbc.editor.JDBCHelper;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.log.LogService;

/**
 * TabSchema propertyPage
 *
 * based on {@link SchemaProperties1Composite} and uses the
 * {@link MdPropertyPage#getMdNode()} for the schema
 *
 */
public class SchemaProperties1Page extends MdPropertyPage {

	Connection conn = null;
	private SchemaProperties1Composite composite;

	/**
	 * The page is offered only for nodes that are not sub-metadata child files.
	 */
	public boolean isAvailable(MdNode node) {
		return !node.isSubMetaDataChildFile();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Closes only if a connection was actually opened; a close failure is printed and disposal
		// continues.
		if(conn != null)
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}
	
	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		composite = new SchemaProperties1Composite(parent, 4, true) {
			@Override
			public Connection getConnection() {
				// Opens once and returns the cached connection afterwards. On failure the error is
				// logged and shown, conn stays null, and the next call tries again.
				if(conn == null)
					try {
						conn = JDBCHelper.INSTANCE.createJDBCConnection(getMdNode());
						handleConnectionChanged();
					} catch (Exception e) {
						E4InjectorHelper.getService(LogService.class).getLogger(SchemaProperties1Page.class).warn("Failed to connect", e);
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.SchemaProperties1Page_0, e.getMessage());
					}
				return conn;
			}
			@Override
			public MdNode getSchema() {
				return getMdNode();
			}
			
			@Override
			public void handleIsComplete(boolean complete) {
				
			}
			@Override
			public void handleConnectionChanged() {
				
			}
		};
		return composite;
	}
	
	
	@Override
	public void setVisible(boolean visible) {
		try {
			// The evaluated value is discarded; an XPath failure skips composite.setVisible, but
			// super.setVisible below still runs.
			composite.getSchema().evaluateMdString("@dataStoreFilter");
			composite.setVisible(visible);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		super.setVisible(visible);
	}
}
