/*
 * Wizard page that reverses a schema from the source database into a copy of the wizard's node,
 * compares the result with the existing node and shows the differences in a checkbox tree.
 * setCompositeDataStore must be called before the reverse runs, because the reverser is obtained
 * from that composite. Every call to getNextPage reloads the tree before returning the next page.
 * Once the tree is loaded, callers read the user's selection through computeDiffState and
 * getCheckedElementsCount, and getAttributeRefResolver exposes the resolver from the last reverse.
 */
package com.zenriza.jdbc.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.MdReverserNode;
import com.zenriza.jdbc.composite.SchemaDatastoreReverserComposite;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.zenriza.ui.custom.out.Util;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.exception.ReverseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class SelectiveWizardPage extends MdWizardPage {

	private MdDiffNodeUI				diffNodeUI;
	/**
	 * Null until a reverse completes; replaced on each successful reload.
	 */
	private AttributeRefResolver		attributeRefResolver;
	private SchemaDatastoreReverserComposite compositeDataStore;
	
	private final Logger logger = LogManager.getLogger(this.getClass());

	public SelectiveWizardPage(String pageName, MdNode node) {
		super(pageName, node);
	}

	@Override
	public IWizardPage getNextPage() {
		// The reverse runs on every call, so each request for the next page repeats it against the
		// database.
		loadSelectiveTree();
		return super.getNextPage();
	}

	/**
	 * Method used to retrieve data from source database and set them to
	 * treeviewer
	 */
	private void loadSelectiveTree() {
		try {
			// The reversed nodes are added to this copy, and the diff below compares the copy
			// against getNode().
			MdNode newroot = getNode().copy(1);
			newroot.setSubstituteContainer(getNode().eContainer());
			final MessageConsole console = Util
					.findConsole("Reverse"); //$NON-NLS-1$
			console.activate();
			ReverseListener listener = getReverseListener(console);
			// The reverser is built on the UI thread before the runnable starts. If
			// setCompositeDataStore was never called, the resulting exception is caught below and
			// shown in a dialog.
			MdReverserNode reverser = compositeDataStore.reverse(listener);

			// Runs forked and cancellable, so the lambda executes off the UI thread; this is why
			// the viewer input is set through syncExec.
			getContainer().run(true, true, monitor -> {
				monitor.beginTask("start task", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				try {
					
					List<MdNode> newNodes = reverser.doReverse(monitor);
					newroot.getNode().addAll(newNodes);
					attributeRefResolver = reverser.getReverse()
							.getAttributeRefResolver();
					// The root diff node has no parent and pairs the existing node with the
					// reversed copy.
					MdDiffNode diffNode = new MdDiffNode((MdDiffNode) null,
							getNode(), newroot, null, true);
					Map<String, IncrementalReverser.IReverseMatchingStrategy> nodeMatchingMap = new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
					// Children are matched by name, with an empty exclusion set and a fresh
					// matching map for each load.
					MdDiffBuilder.buildTree(
							IncrementalReverser.DefaulteverseMatchingStrategy.ByName, diffNode,
							Collections.emptySet(), null, nodeMatchingMap);
					// Add input to treeViewer
					Display.getDefault().syncExec(
							() -> diffNodeUI.getViewerHelper()
									.setInput(diffNode));
				} catch (ReverseException e1) {
					// The runnable cannot throw ReverseException directly, so it is wrapped and
					// surfaces in the catch block below.
					throw new RuntimeException(e1);
				}
			});
		} catch (Exception e) {
			// Restores the interrupt flag when the run was interrupted, before logging and showing
			// the error.
			if ((e instanceof InterruptedException)) {
				Thread.currentThread().interrupt();
			}
			logger.warn("Unexpected", e); //$NON-NLS-1$
			MessageDialog
					.openError(
							getShell(),
							Messages.SchemaWizard_14,
							e.getMessage());
		}
	}

	@Override
	public void createControl(Composite parent) {
		TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
		diffNodeUI = new MdDiffNodeUI(widgetFactory);
		Composite main = widgetFactory.createComposite(parent, SWT.NONE);
		main.setLayout(new GridLayout());
		// instance of layout, set spacing, set layoutdata
		((GridLayout) main.getLayout()).verticalSpacing = 0;
		diffNodeUI.createSearchBar(main).setLayoutData(
				new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		diffNodeUI.createOptionComposite(main).setLayoutData(
				new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		diffNodeUI.createToolbar(main).setLayoutData(
				new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		((GridLayout) main.getLayout()).verticalSpacing = 0;
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The tree viewer takes the remaining space of the page.
		CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);
		diffViewer.getControl().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		// add composite to the wizard
		setControl(main);
	}

	private ReverseListener getReverseListener(
			final MessageConsole console) {
		return new MessageConsoleReverseListener(console) {
			public String getMessage(final ReverseEvent event) {
				// The console line and subtask name combine the object type and the event data.
				return "Selective reverse  " + event.objectType + " : " + event.data; //$NON-NLS-1$ //$NON-NLS-2$
			}
		};
	}

	/**
	 * Delegates to the diff UI; only meaningful after createControl has run and the tree has been
	 * loaded.
	 */
	public MdDiffNodeUI.DiffState computeDiffState(
			final MdDiffNodeUI.IVisitorHandler handleVisitorStrategy,
			final List<String> defTypeToDelete) throws Exception {
		return diffNodeUI.computeDiffState(handleVisitorStrategy,
				defTypeToDelete);
	}

	public int getCheckedElementsCount() {
		// Counts every checked element in the tree viewer.
		return diffNodeUI.getViewerHelper().getCheckedElements().length;
	}

	public AttributeRefResolver getAttributeRefResolver() {
		return attributeRefResolver;
	}

	/**
	 * @param compositeDataStore the compositeDataStore to set
	 */
	public void setCompositeDataStore(SchemaDatastoreReverserComposite compositeDataStore) {
		this.compositeDataStore = compositeDataStore;
	}

	
	
}
