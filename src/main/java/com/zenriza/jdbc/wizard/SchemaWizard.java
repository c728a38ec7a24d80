/*
 * Runs a three-page Eclipse wizard that reverse engineers a database schema into metadata nodes.
 * The properties page opens one JDBC connection the first time it is asked for and keeps it in
 * conn. The datastore page reads its connection and schema through the properties composite, so
 * both pages share that connection. The selective page receives the datastore composite once that
 * page's control is built. performFinish acts on the current page: the selective page runs an
 * incremental reverse of the checked diff, while the datastore page schedules a background job
 * that closes the connection itself; any other page, and cancel, close it directly.
 */
package com.zenriza.jdbc.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.jdbc.MdReverserNode;
import com.zenriza.jdbc.composite.SchemaDatastoreReverserComposite;
import com.zenriza.jdbc.composite.SchemaProperties1Composite;
import com.zenriza.jdbc.editor.JDBCHelper;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.zenriza.ui.custom.out.Util;
import com.stambia.md.MdNode;
import com.stambia.md.MdRootNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;

/**
 * Reverse engineering wizard for Schemas
 * 
 */
public class SchemaWizard extends MdWizard {

	/** Composite of extra datastore page */
	SchemaDatastoreReverserComposite compositeDataStore;

	/** Composite of the Metadata properties schema's page */
	SchemaProperties1Composite composite;

	/** The wizard pages */
	private IWizardPage schemaDatastorePage;

	/** Current connection */
	Connection conn;

	/**
	 * Maps each reverse option key to whether it is enabled; keys mapped to TRUE become the delete
	 * list for computeDiffState, and the whole map goes to IncrementalReverser.
	 */
	private Map<String,Boolean> reverseOptions = new HashMap<String,Boolean>();

	final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Assigned only at the end of addPages, yet dereferenced inside the datastore page's
	 * createControl, so that control must be created after addPages returns.
	 */
	SelectiveWizardPage selectivePage;

	@Override
	public void addPages() {
		// select the datastore reverse engine option by default
		reverseOptions.put("com.stambia.rdbms.datastore", true);
		setWindowTitle(Messages.SchemaWizard_0);
		setNeedsProgressMonitor(true);

		MdWizardPage page1 = new MdWizardPage(Messages.SchemaWizard_1, getNode()) {

			@Override
			public void createControl(Composite parent) {
				final MdWizardPage page = this;
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				composite = new SchemaProperties1Composite(scrolled, SWT.NONE, true) {

					/**
					 * {@inheritDoc}
					 * 
					 * Override the inherited method to create the connection
					 * only once.
					 */
					@Override
					public Connection getConnection() {
						// If opening fails, the error is shown and null is returned with conn
						// still null, so the next call tries again.
						if (conn == null) {
							try {
								conn = JDBCHelper.INSTANCE.createJDBCConnection(page.getNode());
								// Rebuilds the datastore page's reverse option controls for the
								// new connection.
								handleConnectionChanged();
							} catch (Exception e) {
								logger.warn("unexpected", e); //$NON-NLS-1$
								MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.SchemaWizard_2, e.getMessage());
							}
						}

						return conn;
					}

					@Override
					public MdNode getSchema() {
						return page.getNode();
					}

					@Override
					public void handleIsComplete(boolean complete) {
						page.setPageComplete(complete);
					}

					@Override
					public void handleConnectionChanged() {
						// Needs compositeDataStore to be set, which happens only when the
						// datastore page builds its control.
						compositeDataStore.createReverseOptionsControls();
					}
				};
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, composite);
				setControl(scrolled);

			}
		};
		page1.setTitle(Messages.SchemaWizard_3);
		page1.setDescription(Messages.SchemaWizard_4);
		addPage(page1);
		schemaDatastorePage = new MdWizardPage(Messages.SchemaWizard_5, getNode()) {

			@Override
			public void createControl(Composite parent) {
				final MdWizardPage page = this;

				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				compositeDataStore = new SchemaDatastoreReverserComposite(scrolled, SWT.NONE) {

					@Override
					public Connection getConnection() {
						// Get the schema's Connection
						return SchemaWizard.this.composite.getConnection();
					}

					@Override
					public MdNode getSchema() {
						// Get the schema's node 
						return SchemaWizard.this.composite.getSchema();
					}

					@Override
					protected MdNode getServer() {
						return page.getNode();
					}
					
					@Override
					public void handlePageComplete(boolean b) {
						// Clears the refresh-clicked flag whenever the page reports completeness,
						// whatever the value of b.
						SchemaWizard.this.compositeDataStore.setRefreshButtonAlreadyClicked(false);
					}

					@Override
					public void handleEvent() {
					}

				};
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, compositeDataStore);
				setControl(scrolled);
				selectivePage.setCompositeDataStore(compositeDataStore);
			}

		};
		schemaDatastorePage.setTitle(Messages.SchemaWizard_6);
		schemaDatastorePage.setDescription(Messages.SchemaWizard_7);
		addPage(schemaDatastorePage);
		selectivePage = new SelectiveWizardPage(Messages.MDWizard_1, getNode());
		selectivePage.setDescription(Messages.MDWizard_1);
		selectivePage.setTitle(Messages.MDWizard_2);
		addPage(selectivePage);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		// set the console
		MessageConsole console = Util.findConsole("Reverse");
		console.activate();
		ReverseListener listener = new MessageConsoleReverseListener(console) {

			@Override
			public String getMessage(ReverseEvent event) {
				// For example, an event with objectType "Table" and data "ORDERS" prints "Reverse
				// Table : ORDERS".
				return "Reverse " + event.objectType + " : " + event.data;
			}
		};

		try {

			// The finish action depends on which page is showing when Finish is pressed.
			if (selectivePage == getContainer().getCurrentPage()) {
				// A false result means the user declined to continue with nothing checked, so the
				// wizard stays open.
				if (handleDiffViewerCheckState()) {
					// walk up to the root node
					MdNode originalServiceNode = getNode();
					// Climbs eContainer links until it reaches the root, because
					// IncrementalReverser works from the root node.
					while (!(originalServiceNode instanceof MdRootNode)) {
						originalServiceNode = (MdNode) originalServiceNode.eContainer();
					}
					final List<String> toDelete = new ArrayList<String>();
					for (final Map.Entry<String, Boolean> e : reverseOptions.entrySet()) {
						// With only the default entry from addPages, toDelete holds the single
						// datastore option key.
						if (e.getValue() == Boolean.TRUE) {
							toDelete.add(e.getKey());
						}
					}
					final Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
					final MdDiffNodeUI.DiffState diffState = selectivePage.computeDiffState(null, toDelete);
					final MdNode newNode = diffState.getResultingMdNode();
					// reversedMap pairs the computed result with the wizard's node and stays empty
					// when no result node is produced.
					if (newNode != null) {
						reversedMap.put(newNode, getNode());
					}
					final AttributeRefResolver attributeRefResolver = selectivePage.getAttributeRefResolver();

					final Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseModes = new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
					// Passes no extra nodes, matches elements by name, and supplies an empty
					// per-element mode map.
					final IncrementalReverser ir = new IncrementalReverser(originalServiceNode, reversedMap, Collections.<MdNode> emptyList(), true, attributeRefResolver, reverseOptions, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, reverseModes, isCreation());
					ir.reverse();
				} else {
					return false;
				}
			} else if (schemaDatastorePage == getContainer().getCurrentPage()) {
				// Only builds the reverser wired to the console listener; the actual work runs in
				// the job below.
				final MdReverserNode reverser = compositeDataStore.reverse(listener);
				// Do the reverse job
				Job job = new MdReverserNode.ReverseJob(null) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						startJob();
						try {
							reverser.performReverse(monitor);
						} catch (Exception ex) {
							// Reports the failure with the schema's full path so the job shows it
							// as an error status.
							return new Status(Status.ERROR, "com.zenriza.addons", Messages.SchemaWizard_14 + SchemaWizard.this.getNode().getFullPath(false), ex);
						} finally {
							// Runs on success and on failure, which is why the check after this
							// branch skips closing the connection for this page.
							closeConnection();
							stopJob();
						}

						return Status.OK_STATUS;
					}
				};
				// Marks the job as started by the user so Eclipse shows its progress to the user.
				job.setUser(true);
				job.schedule();
			}
			// Returns true right after scheduling, so the datastore job can still be running when
			// the wizard closes.
			if (schemaDatastorePage != getContainer().getCurrentPage()) {
				// No reverse job is left to close the connection.
				closeConnection();
			}
			return true;
		} catch (Exception e) {
			logger.warn("Unexpected", e);
			MessageDialog.openError(getShell(), Messages.SchemaWizard_13, e.getMessage());
			return false;
		}
	}

	/**
	 * Confirm dialog for Diff viewer state
	 */
	protected boolean handleDiffViewerCheckState() {
		// show a confirm dialog when the user selects no elements

		if (selectivePage.getCheckedElementsCount() == 0) {
			// Button 0 is the default; open returns the index of the pressed button, and index 1
			// aborts the finish.
			MessageDialog dialog = new MessageDialog(getShell(), Messages.SchemaWizard_0, null, Messages.SchemaWizard_8, MessageDialog.CONFIRM, new String[] { Messages.SchemaWizard_9, Messages.SchemaWizard_10 },
					0);
			if (dialog.open() == 1) {
				return false;
			}
		}
		return true;

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performCancel()
	 */
	@Override
	public boolean performCancel() {
		// Releases the shared connection before the wizard is dismissed.
		closeConnection();
		return super.performCancel();
	}

	/**
	 * Close the opened connection
	 */
	private void closeConnection() {
		// conn is null when no connection was ever opened or opening failed; a failure while
		// closing is only logged, not rethrown.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.warn("Exception while closing connection", e); //$NON-NLS-1$
			}
		}
	}
}
