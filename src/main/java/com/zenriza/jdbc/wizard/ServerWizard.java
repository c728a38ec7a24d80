/*
 * A four-page wizard that opens a database connection, fills in a schema node, reverses datastores
 * from that connection and merges a selected subset of the result into the metadata model. The
 * pages talk through shared fields: the schema composite reads its connection from
 * connectionDialog, the datastore composite reads connection and schema from the schema composite,
 * and the selective page receives the datastore composite once its control is built. The server
 * page's control must be created before the schema page's, since connectionDialog is only assigned
 * there. performFinish picks one of three actions from the active or current page, and the
 * connection is closed or disposed differently in each case.
 */
package com.zenriza.jdbc.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.jdbc.MdReverserNode;
import com.zenriza.jdbc.composite.SchemaDatastoreReverserComposite;
import com.zenriza.jdbc.composite.SchemaProperties1Composite;
import com.zenriza.jdbc.editor.connection.ConnectionDialog;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.MdRootNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.Util;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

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
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;

/**
 * Builds its pages in addPages and keeps each page and composite in a field so that the pages'
 * anonymous subclasses and performFinish can reach one another.
 */
public class ServerWizard extends MdWizard {
	SchemaDatastoreReverserComposite compositeDataStore;
	SchemaProperties1Composite composite;
	SelectiveWizardPage selectivePage;
	
	ConnectionDialog connectionDialog;
	/**
	 * Set by each page's setVisible when it is shown, so it holds the most recently shown of the
	 * first three pages; the selective page does not update it.
	 */
	MdWizardPage activePage;
	MdWizardPage serverPage;
	MdWizardPage schemaPage;
	MdWizardPage dataStorePage;

	
	/**
	 * Maps reverse option ids to flags; in the selective finish, keys whose value is true become
	 * the deletion list, and the whole map is passed to IncrementalReverser.
	 */
	private Map<String, Boolean> reverseOptions = new HashMap<String, Boolean >();
	
	private final Logger logger = LogManager.getLogger(this.getClass());

	@Override
	public void addPages() {
		// force datastore
		reverseOptions.put("com.stambia.rdbms.datastore", true); //$NON-NLS-1$
		
		setWindowTitle(Messages.ServerWizard_0);
		setNeedsProgressMonitor(true);
		serverPage = new MdWizardPage(Messages.ServerWizard_1, getNode()) {

			@Override
			public void setVisible(boolean visible) {
				// Recording the shown page lets performFinish tell that the user finished straight
				// from the server page.
				if (visible)
					activePage = serverPage;
				super.setVisible(visible);
			}

			@Override
			public void createControl(Composite parent) {
				final MdWizardPage page = this;
				// The page stays incomplete until the connection dialog reports a successful
				// connection, and becomes incomplete again on disconnection.
				setPageComplete(false);
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				Composite contentComposite = new Composite(scrolled, SWT.NONE);
				contentComposite.setLayout(new GridLayout());
				
				connectionDialog = new ConnectionDialog(Display.getCurrent().getActiveShell(), "Create New Connection Profile", "", getNode()) { //$NON-NLS-1$ //$NON-NLS-2$
					@Override
					public void setErrorMessage(String newErrorMessage) {
						// Errors from the embedded dialog are shown in the wizard page's message
						// area instead of on a dialog of their own.
						serverPage.setErrorMessage(newErrorMessage);
					}
					@Override
					protected void handleConnectionOk() {
						page.setPageComplete(true);
					}
					
					@Override
					protected void handleDisconnectionOk() {
						page.setPageComplete(false);
					}
				};
				connectionDialog.createDialog(contentComposite);
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, contentComposite);
				
				setControl(scrolled);
			}
		};
		serverPage.setTitle(Messages.ServerWizard_3);
		serverPage.setDescription(Messages.ServerWizard_4);
		addPage(serverPage);

		schemaPage = new MdWizardPage(Messages.ServerWizard_5, getNode()) {
			boolean lastComplete;
			@Override
			public void setVisible(boolean visible) {
				// While hidden, the page reports itself complete so its own state does not hold
				// back completion checks made from other pages; its real state is saved and
				// restored when it is shown again.
				if(!visible) {
					lastComplete = isPageComplete();
					setPageComplete(true);
				} else {
					activePage = schemaPage;
					setPageComplete(lastComplete);
				}
				super.setVisible(visible);
			}

			@Override
			public void createControl(Composite parent) {
				final MdWizardPage page = this;
				setPageComplete(true);
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				composite = new SchemaProperties1Composite(scrolled, SWT.NONE, true) {

					@Override
					public Connection getConnection() {
						return connectionDialog.getController().getConnection();
					}

					@Override
					public MdNode getSchema() {
						return ServerWizard.this.getSchema();
					}

					@Override
					public void handleIsComplete(boolean complete) {
						// Completion changes only take effect while the page is visible; a hidden
						// page is kept complete, in line with setVisible.
						if (isVisible())
							page.setPageComplete(complete);
						else
							page.setPageComplete(true);
					}

					@Override
					public void handleConnectionChanged() {
						// Runs the rebuild of the datastore reverse options on the display's UI
						// thread and waits for it to finish.
						this.getDisplay().syncExec(() -> compositeDataStore.createReverseOptionsControls());
					}
					
				};
				// This relies on the server page's control having been created first, because
				// connectionDialog is only assigned there.
				connectionDialog.getController().addListener(() -> {
						// Every connection change on the controller refreshes the datastore option
						// controls through the schema composite.
						composite.handleConnectionChanged();
				});
				composite.setLayoutData(new GridData(GridData.FILL_BOTH));
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, composite);
				setControl(scrolled);
			}
		};
		schemaPage.setTitle(Messages.ServerWizard_6);
		schemaPage.setDescription(Messages.ServerWizard_7);

		addPage(schemaPage);

		dataStorePage = new MdWizardPage(Messages.ServerWizard_8, getNode()) {
			boolean lastComplete;
			@Override
			public void setVisible(boolean visible) {
				if(!visible) {
					lastComplete = isPageComplete();
					setPageComplete(true);
				} else {
					activePage = dataStorePage;
					setPageComplete(lastComplete);
				}
				super.setVisible(visible);
			}
			
			@Override
			public void createControl(Composite parent) {
				final MdWizardPage page = this;
				setPageComplete(true);
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				compositeDataStore = new SchemaDatastoreReverserComposite(scrolled, SWT.NONE) {

					@Override
					public Connection getConnection() {
						// Both values are chained through the schema composite, which in turn
						// takes the connection from connectionDialog and the schema from the
						// wizard.
						return composite.getConnection();
					}

					@Override
					public MdNode getSchema() {
						return composite.getSchema();
					}

					@Override
					protected MdNode getServer() {
						// The server is the node this page was constructed with, which is the
						// wizard's own node.
						return page.getNode();
					}

					@Override
					public void handlePageComplete(boolean b) {
						if (isVisible())
							page.setPageComplete(b);
						else
							page.setPageComplete(true);
					}

					@Override
					public void handleEvent() {
						// NOOP
					}
				};
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, compositeDataStore);

				setControl(scrolled);
				// Needs selectivePage to be set already; addPages assigns it after adding this
				// page, before any control is built.
				selectivePage.setCompositeDataStore(compositeDataStore);
			}
		};
		dataStorePage.setTitle(Messages.ServerWizard_9);
		dataStorePage.setDescription(Messages.ServerWizard_10);
		addPage(dataStorePage);
		
		// Calling getSchema here creates the schema node on first use, so it exists before any
		// page control is built.
		selectivePage = new SelectiveWizardPage(Messages.MDWizard_1, getSchema());
		selectivePage.setDescription(Messages.MDWizard_1);
		selectivePage.setTitle(Messages.MDWizard_2);

		addPage(selectivePage);
	}
	
	MdNode schema;
	
	/**
	 * Lazily creates a schema node, marks it as new, and passes it with the value 1 to the
	 * active-transaction command helper on the wizard's node; performFinish later passes the same
	 * node with 2.
	 */
	protected MdNode getSchema() {
		if (schema == null) {
			schemaAlreadyExists = false;
			schema = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema"); //$NON-NLS-1$
			Util.commandOnActiveTransaction(getNode(), MdPackage.eINSTANCE.getMdNode_Node(), schema, 1);
		}
		return schema;
	}

	/**
	 * Stays true unless getSchema has had to create the node.
	 */
	boolean schemaAlreadyExists = true;
	
	@Override
	public boolean performFinish() {
		// Changes from the connection dialog are applied whichever branch runs below.
		connectionDialog.getController().applyChanges();
		// Finishing from the server page with a schema created by this wizard sends that schema
		// through the transaction helper again, with 2 instead of 1.
		if (activePage == serverPage && !schemaAlreadyExists) {
			Util.commandOnActiveTransaction(getNode(), MdPackage.eINSTANCE.getMdNode_Node(), schema, 2);
		} else if (getContainer().getCurrentPage() == dataStorePage) {
			// Reverse progress messages go to the console named "Reverse", which is brought to the
			// front first.
			MessageConsole console = com.zenriza.ui.custom.out.Util.findConsole("Reverse");
			console.activate();
			
			ReverseListener listener = new MessageConsoleReverseListener(console) {

				@Override
				public String getMessage(ReverseEvent event) {
					return Messages.bind(Messages.ServerWizard_13, event.objectType, event.data);
				}
			};
				
			try {
				final Connection conn = connectionDialog.getController().getConnection();
				final MdNode server = getNode();
				// Preparing the reverser can throw ReverseException; the catch below logs it and
				// returns false, so the wizard stays open.
				final MdReverserNode reverser = compositeDataStore.reverse(listener);
				
				// The reverse runs as a background job; its finally block stops the job and closes
				// the connection whether the reverse succeeds or fails, which is why the end of
				// performFinish skips dispose for this page.
				MdReverserNode.ReverseJob job = new MdReverserNode.ReverseJob(server) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							reverser.performReverse(monitor);
						} catch (ReverseException e) {
							return new Status(IStatus.ERROR, "com.zenriza.addons", "Failed to reverse " + server.getName(), e);
						} finally {
							stopJob();
							if(conn != null){
								try {
									conn.close();
								} catch (SQLException e) {
									logger.warn("Exception while closing connection", e);
								}
							}
						}
						return Status.OK_STATUS;
					}
				};
				// startJob is called before the job is marked as user-initiated and scheduled.
				job.startJob();
				job.setUser(true);
				job.schedule();
			} catch (ReverseException e) {
				logger.warn("Reverse Exception", e);
				return false;
			}
		} else if (selectivePage == getContainer().getCurrentPage()) {
			try {
				// When nothing is checked the user must confirm; answering no returns false and
				// keeps the wizard open.
				if (!handleDiffViewerCheckState()) {
					return false;
				}

				// Walks up the containment chain from the wizard's node to the enclosing
				// MdRootNode, which the incremental reverser works against.
				MdNode originalServiceNode = getNode();
				while (!(originalServiceNode instanceof MdRootNode))
					originalServiceNode = (MdNode) originalServiceNode.eContainer();
				List<String> toDelete = new ArrayList<String>();
				// With only the forced option set, toDelete ends up as the single key
				// com.stambia.rdbms.datastore.
				for (Map.Entry<String, Boolean> e : reverseOptions.entrySet()) {
					if (e.getValue() == Boolean.TRUE) {
						toDelete.add(e.getKey());
					}
				}
				
				Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();

				
				MdDiffNodeUI.DiffState diffState = selectivePage.computeDiffState(null, toDelete);
				
				MdNode newNode = diffState.getResultingMdNode();
				if(newNode!=null) {
					// Pairs the resulting node with the datastore composite's schema so the
					// incremental reverser merges one into the other.
					reversedMap.put(newNode, compositeDataStore.getSchema());
					
					// clear non explicitly reversed containers of new nodes 
					TreeIterator<EObject> it = newNode.eAllContents();
					// Every MdNode below the new node loses its substitute container, and only the
					// new node itself is given the schema's container.
					while(it.hasNext()) {
						EObject o = it.next();
						if(o instanceof MdNode) {
							((MdNode)o).setSubstituteContainer(null);
						}
					}
					newNode.setSubstituteContainer(compositeDataStore.getSchema().eContainer());
				}
				
				AttributeRefResolver attributeRefResolver = selectivePage.getAttributeRefResolver();
				// Matching is by name, no extra names are passed, and the reverse options map is
				// passed as built above.
				IncrementalReverser ir = new IncrementalReverser(originalServiceNode, reversedMap, Collections.<String> emptyList(), true,
						attributeRefResolver, reverseOptions, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, isCreation());

				ir.reverse();
				// The controller is disposed only after a successful merge; any exception is shown
				// in an error dialog and returns false, keeping the wizard open.
				connectionDialog.getController().dispose();
				return true;
			} catch (Exception e) {
				MessageDialog.openError(getShell(), Messages.ServerWizard_14, e.getMessage());
				return false;
			}
		}

		// This is reached when finishing from a page that matches no branch above, and also after
		// the server and datastore branches; only the datastore branch's job closes the connection.
		if (getContainer().getCurrentPage() != dataStorePage) {
			connectionDialog.getController().dispose();
		}
		return true;
	}
	
	/**
	 * Returns true when at least one element is checked; otherwise returns the user's answer to
	 * the confirmation question.
	 */
	protected boolean handleDiffViewerCheckState() {
		if (selectivePage.getCheckedElementsCount() == 0) {
			return MessageDialog.openQuestion(getShell(), Messages.ServerWizard_15, Messages.ServerWizard_16);
		}
		return true;
	}

	@Override
	public boolean performCancel() {
		// Closes any open connection before cancelling, logging a failed close rather than
		// stopping the cancel.
		Connection conn = connectionDialog.getController().getConnection();
		if(conn != null){
			try {
				conn.close();
			} catch (SQLException e) {
				logger.warn("Exception while closing connection", e);
			}
		}
		return super.performCancel();
	}

	public MdWizardPage getServerPage() {
		return serverPage;
	}
	
	public ConnectionDialog getConnectionDialog() {
		return connectionDialog;
	}

}
