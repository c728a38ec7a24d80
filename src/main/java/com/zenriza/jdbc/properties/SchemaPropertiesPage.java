/*
 * Property page that runs a reverse of a schema node against a live JDBC database and keeps the
 * user's datastore filter on the node. createContents builds an anonymous
 * SchemaDatastoreReverserComposite whose getConnection lazily opens the shared conn field.
 * setVisible loads the stored filter into the composite's filter text. performOk schedules a
 * background Job that reports progress to a console, stores the filter text as the schema's
 * dataStoreFilter attribute and closes conn. The scheduled flag hands ownership of conn to that
 * job, so dispose does not close a connection the job may still be using.
 */
package com.zenriza.jdbc.properties;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.MdReverserNode;
import com.zenriza.jdbc.composite.SchemaDatastoreReverserComposite;
import com.zenriza.jdbc.editor.JDBCHelper;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.zenriza.ui.custom.out.Util;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.exception.ReverseException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.osgi.service.log.LogService;

/**
 * TabSchema propertyPage
 *
 * based on {@link SchemaDatastoreReverserComposite} and uses the
 * {@link MdPropertyPage#getMdNode()} for the schema
 *
 */
public class SchemaPropertiesPage extends MdPropertyPage {

	Connection conn = null;
	private SchemaDatastoreReverserComposite composite;
	/**
	 * Set once the reverse job is scheduled; from then on the job, not dispose, closes conn.
	 */
	private boolean scheduled = false;
	private final Logger logger = LogManager.getLogger(getClass());
	
	@Override
	public void dispose() {
		super.dispose();
		// Skipped after scheduling because the page can be disposed while the job still reads from
		// the connection.
		if (conn != null && scheduled == false) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.warn("unexpected", e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public boolean performOk() {
		// With no composite or no opened connection there is nothing to reverse, and the page just
		// closes through super.performOk.
		if (composite != null && conn != null) {
			try {
				// A connection that is already closed also skips the reverse and falls through to
				// super.performOk.
				if (conn.isClosed() == false) {
					MessageConsole console = Util
							.findConsole(Messages.SchemaPropertiesPage_0);
					console.activate();
					// Forwards reverse events to the job's progress monitor and echoes each
					// object's title to the console. reverseStart expects event.data to be an
					// array whose length sizes the task.
					ReverseListener listener = new ReverseListener() {

						public void objectReverseStart(ReverseEvent event)
								throws ReverseException {
							String title = Messages.SchemaPropertiesPage_1 + event.objectType
									+ " : " + event.data; //$NON-NLS-1$
							if (event.monitor != null) {
								event.monitor.subTask(title);
							}
							// Each message gets its own stream, closed by try-with-resources; a
							// close failure is only logged.
							try (final MessageConsoleStream out = console
									.newMessageStream()) {
								out.println(title);
							} catch (IOException e) {
								logger.warn("Exception while closing stream", e); //$NON-NLS-1$
							}
						}

						public void reverseStart(ReverseEvent event)
								throws ReverseException {
							if (event.monitor != null) {
								// For example, data holding 12 objects starts a 12-unit task, and
								// each objectReverseEnd advances it by one unit.
								event.monitor.beginTask(event.objectType,
										((Object[]) event.data).length);
							}
						}

						public void objectReverseEnd(ReverseEvent event)
								throws ReverseException {
							if (event.monitor != null) {
								event.monitor.worked(1);
							}
						}
					};
					try {
						// The reverser, schema and filter text are captured here on the UI thread,
						// because SWT widgets cannot be read from the job's worker thread.
						MdReverserNode reverser = composite.reverse(listener);
						MdNode schema = composite.getSchema();
						String filter = composite.getFilter().getText();
						Job job = new MdReverserNode.ReverseJob(schema) {
							protected IStatus run(IProgressMonitor monitor) {
								// startJob and stopJob bracket the work; stopJob sits in finally,
								// so it runs on success, cancel and error.
								startJob();
								try {
									reverser.performReverse(monitor);
									// Cancellation is checked only after the reverse finishes and
									// the attribute is obtained; a cancelled run returns
									// CANCEL_STATUS without storing the filter.
									Attribute attr = com.stambia.md.custom.Util.getOrCreateAttributeByCode(schema, "com.stambia.rdbms.schema.dataStoreFilter"); //$NON-NLS-1$
									if(monitor.isCanceled())
										return Status.CANCEL_STATUS;
									TransactionalEditingDomain ted = TransactionUtil.getEditingDomain(attr);
									// The filter value is set through a SetCommand on the
									// attribute's editing-domain command stack instead of being
									// assigned directly on the model.
									ted.getCommandStack().execute(new SetCommand(ted, attr, MdPackage.eINSTANCE.getAttribute_Value(), filter));
								} catch (Exception e) {
									// Any failure, including one from the reverse itself, becomes
									// an ERROR status for the job framework instead of
									// propagating.
									return new Status(Status.ERROR, "com.zenriza.addons", Messages.SchemaPropertiesPage_5, e); //$NON-NLS-1$
								}finally{
									// The job closes the connection on every outcome, since
									// dispose no longer does once scheduled is true.
									if(conn != null)
										try {
											conn.close();
										} catch (SQLException e) {
											logger.warn("Exception while closing connection", e); //$NON-NLS-1$
										}
									stopJob();
								}
								return Status.OK_STATUS;
							}
						};
						// Marks the job as user-initiated so the platform shows its progress to
						// the user.
						job.setUser(true);
						job.schedule();
						// Set only after schedule() returns. If creating or scheduling the job
						// throws, the flag stays false and dispose still closes conn.
						scheduled = true;
					} catch (Exception e) {
						// Returning false keeps the page open after the error dialog.
						MessageDialog.openError(getShell(), Messages.SchemaPropertiesPage_6, e.getMessage());
						return false;
					}
				}
			} catch (SQLException e) {
				// Reached when isClosed itself fails; the page stays open.
				MessageDialog.openError(getShell(), Messages.SchemaPropertiesPage_7, e.getMessage());
				return false;
			}

		}
		return super.performOk();
	}

	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		composite = new SchemaDatastoreReverserComposite(parent, 4) {
			@Override
			public Connection getConnection() {
				// Opens once and caches the connection. Reverse option controls are created only
				// after a connection has been obtained successfully; on failure conn stays null
				// and a later call retries.
				if (conn == null)
					try {
						conn = JDBCHelper.INSTANCE
								.createJDBCConnection(getMdNode());
						createReverseOptionsControls();
					} catch (Exception e) {
						E4InjectorHelper.getService(LogService.class)
								.getLogger(SchemaPropertiesPage.class)
								.error("Failed to connect", e); //$NON-NLS-1$
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(),
								Messages.SchemaPropertiesPage_8, e.getMessage());
					}
				return conn;
			}

			@Override
			public MdNode getSchema() {
				return getMdNode();
			}

			@Override
			protected MdNode getServer() {
				try {
					// Resolves the nearest ancestor node matched by the XPath step
					// ancestor::server; an XPath failure yields null.
					return (MdNode) getMdNode().evaluateMdNode("ancestor::server"); //$NON-NLS-1$
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void handlePageComplete(boolean b) {
			}
			
			@Override
			public void handleEvent() {
			}
		};
		return composite;
	}

	@Override
	public void setVisible(boolean visible) {
		try {
			final String filter = (String) composite.getSchema()
					.evaluateMdString("@dataStoreFilter"); //$NON-NLS-1$
			// A missing attribute is shown as empty text, so the filter field is never set to
			// null.
			composite.getFilter().setText(filter == null ? "" : filter); //$NON-NLS-1$
			composite.setVisible(visible);
		} catch (XPathExpressionException e) {
			// On XPath failure the composite's visibility is left unchanged, but super.setVisible
			// still runs.
			logger.warn("Unexpected", e); //$NON-NLS-1$
		}
		super.setVisible(visible);
	}
}
