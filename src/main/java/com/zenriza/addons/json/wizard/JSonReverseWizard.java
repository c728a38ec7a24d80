/*
 * Drives a two-page wizard that reverses a JSON source into metadata and merges the result into
 * the wizard's node. The first page hosts a reverse composite, and the page counts as complete
 * once the composite holds a reversed node. The second page shows a checkable diff tree between
 * the wizard's node and that reversed node. On finish, the checked diff state gives a resulting
 * node, which is mapped onto the wizard's node and passed to an incremental reverser together with
 * the topmost containing node. reverseOptions is shared by the diff filter, the deletion list and
 * the reverser.
 */
package com.zenriza.addons.json.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.json.composite.JSonReverseComposite;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Json Reverse Wizard<BR/>
 * 
 * @see MdWizard
 */
public class JSonReverseWizard extends MdWizard {

	protected MdNode file;

	/**
	 * Json reverse composite
	 */
	JSonReverseComposite reverseComposite;

	/**
	 * First wizard page (used to reverse the Json file/folder)
	 */
	private MdWizardPage reversePage;

	/**
	 * Second wizard page (used to display the merge result)
	 */
	private IWizardPage selectivePage;

	/**
	 * Assigned only in the second page's createControl. performFinish and loadSelectiveTree read
	 * it without a null check.
	 */
	MdDiffNodeUI diffNodeUI;

	/**
	 * Visitor handler passed to the diff state computation in performFinish
	 */
	private class VisitHandler implements com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.IVisitorHandler {

		/**
		 * Set by performFinish to the same map that is later handed to the incremental reverser.
		 */
		Map<MdNode, MdNode> newToOldMap;

		/**
		 * @see IVisitorHandler#handleVisited(MdDiffNode, MdNode)
		 */
		@Override
		public void handleVisited(MdDiffNode diff, MdNode createdNode) {
			MdNode n = diff.getState() == MdDiffNode.State.NEW ? diff.getNewNode() : diff.getOldNode();
		}
	}

	@Override
	public void addPages() {
		getShell().setSize(600, 700);
		setWindowTitle(Messages.JSonReverseWizard_0);
		// Builds both pages and fills reverseOptions, so it must run before the pages are used.
		init();
	}

	/**
	 * Maps a JSON node definition type to TRUE when that type takes part in the reverse. A TRUE
	 * type lets OLD diff nodes of that type show in the viewer and puts the type on the deletion
	 * list in performFinish.
	 */
	Map<String, Boolean> reverseOptions = new HashMap<String, Boolean>();

	/**
	 * Points at the reverse page while it is visible and is reset to null when it is hidden.
	 */
	MdWizardPage activePage;

	public void init() {
		// Json node types taken into account by the reverse
		reverseOptions.put("com.stambia.json.rootObject", true);
		reverseOptions.put("com.stambia.json.rootArray", true);
		reverseOptions.put("com.stambia.json.rootValue", true);
		reverseOptions.put("com.stambia.json.array", true);
		reverseOptions.put("com.stambia.json.object", true);
		reverseOptions.put("com.stambia.json.value", true);
		reversePage = new MdWizardPage(Messages.JSonReverseWizard_1, getNode()) {
			@Override
			public void setVisible(boolean visible) {
				if (visible == false) {
					activePage = null;
				} else {
					activePage = this;
				}
				super.setVisible(visible);
			}

			@Override
			public boolean isPageComplete() {
				// Completeness is read here straight from the reversed node. setPageComplete calls
				// from the composite only store a flag and refresh the container's buttons.
				if (reverseComposite.jSonReverseNode != null) {
					return true;
				}
				return false;
			}

			@Override
			public void createControl(Composite parent) {
				ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
				reverseComposite = new JSonReverseComposite(scrolled, SWT.NONE) {
					@Override
					public MdNode getRoot() {
						return getNode();
					}

					@Override
					public void handleIsComplete(boolean complete) {
						setPageComplete(complete);
					}

					@Override
					public void handleErrorMessage(String message) {
						setErrorMessage(message);
					}

					@Override
					public void handleMessage(String message) {
						setMessage(message, WizardPage.INFORMATION);
					}
				};
				reverseComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
				ScrolledCompositeWizardHelper.adaptToContent(scrolled, reverseComposite);
				setControl(scrolled);
				// Sets the starting state from the composite, since no reverse has run yet when
				// the control is first built.
				setPageComplete(reverseComposite.isComplete());
			}
		};
		reversePage.setTitle(Messages.JSonReverseWizard_2);
		reversePage.setDescription(Messages.JSonReverseWizard_3);
		addPage(reversePage);
		addPage(selectivePage = new WizardPage(Messages.MDWizard_1) {

			@Override
			public IWizardPage getNextPage() {
				// Rebuilds the diff tree each time the container asks this page for its next page,
				// so the viewer follows the latest reversed node.
				loadSelectiveTree();
				return super.getNextPage();
			}

			@Override
			public void createControl(Composite parent) {
				TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
				diffNodeUI = new MdDiffNodeUI(widgetFactory);
				Composite main = widgetFactory.createComposite(parent, SWT.NONE);
				main.setLayout(new GridLayout());
				((GridLayout) main.getLayout()).verticalSpacing = 0;
				diffNodeUI.createSearchBar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createOptionComposite(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createToolbar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				((GridLayout) main.getLayout()).verticalSpacing = 0;
				main.setLayoutData(new GridData(GridData.FILL_BOTH));
				CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);
				diffViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
				diffViewer.addFilter(new ViewerFilter() {

					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						// OLD nodes exist only in the current model. They are shown only when
						// their definition type maps to TRUE. For example, an old node of type
						// com.stambia.json.value maps to TRUE and is shown, while an unlisted type
						// gets null and is hidden. The identity check works because autoboxed true
						// is always Boolean.TRUE.
						MdDiffNode d = (MdDiffNode) element;
						if (d.getState() == MdDiffNode.State.OLD) {
							Boolean deletable = reverseOptions.get(d.getOldNode().getDefType());
							if (deletable == Boolean.TRUE) {
								return true;
							} else {
								return false;
							}
						}
						return true;
					}
				});
				setControl(main);
			}
		});
		selectivePage.setDescription(Messages.MDWizard_1);
		selectivePage.setTitle(Messages.MDWizard_2);
	}

	@Override
	public boolean performFinish() {
		// Climbs through MdNode containers to the topmost one, which the reverser works on as a
		// whole.
		MdNode originalServiceNode = getNode();
		while (originalServiceNode.eContainer() instanceof MdNode) {
			originalServiceNode = (MdNode) originalServiceNode.eContainer();
		}

		Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
		try {
			VisitHandler handler = new VisitHandler();
			handler.newToOldMap = reversedMap;

			// With the values set in init, all six JSON types end up here.
			List<String> toDelete = new ArrayList<String>();
			for (String s : reverseOptions.keySet()) {
				if (reverseOptions.get(s) == Boolean.TRUE) {
					toDelete.add(s);
				}
			}
			// When finishing straight from the first page, the diff tree has not been loaded yet.
			// It is built here and fully checked, so the whole reversed result is merged.
			if (reversePage == this.getContainer().getCurrentPage()) {
				loadSelectiveTree();
				diffNodeUI.getViewerHelper().setAllChecked(true);

			}
			// If nothing is checked, the user must confirm. Choosing the second button returns
			// false, which leaves the wizard open.
			if (diffNodeUI.getViewerHelper().getCheckedElements().length == 0) {
				MessageDialog dialog = new MessageDialog(getShell(), Messages.JSonReverseWizard_4, null,
					Messages.JSonReverseWizard_5,
					MessageDialog.CONFIRM, new String[] { Messages.JSonReverseWizard_6, Messages.JSonReverseWizard_7 }, 0);
				int result = dialog.open();
				if (result == 1) {
					return false;
				}
			}
			MdDiffNodeUI.DiffState diffState = diffNodeUI.computeDiffState(handler, toDelete);
			MdNode result = diffState.getResultingMdNode();
			if (result != null) {
				// Clears the substitute container on every MdNode below the result, but not on the
				// result itself.
				for (TreeIterator<EObject> it = result.eAllContents(); it.hasNext();) {
					EObject o = it.next();
					if (o instanceof MdNode) {
						((MdNode) o).setSubstituteContainer(null);
					}
				}
				// Pairs the resulting node with the wizard's node so the reverser merges it in
				// that place.
				reversedMap.put(result, getNode());
			}

			List<String> excludeAttributeToUpdate = new ArrayList<String>();
			// Matching is by name, the same strategy used to build the diff tree. The empty list
			// means no attribute is excluded from updates.
			IncrementalReverser ir = new IncrementalReverser(originalServiceNode, reversedMap, excludeAttributeToUpdate,
					false, null, reverseOptions, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null,
					true);

			ir.reverse();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and reported through the status manager. Returning false
			// keeps the wizard open.
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons", Messages.MDWizard_3, e));
			return false;
		}
	}

	/**
	 * Builds the diff tree between the root node and the reversed node and shows it in the viewer
	 */
	private void loadSelectiveTree() {
		MdNode newNode = reverseComposite.jSonReverseNode;
		// The diff root takes the composite's root, which is the wizard's node, as the old side
		// and the reversed node as the new side.
		MdDiffNode diffNode = new MdDiffNode(null, reverseComposite.getRoot(), newNode, null, false);
		MdDiffBuilder.buildTree(IncrementalReverser.DefaulteverseMatchingStrategy.ByName, diffNode,
			Collections.EMPTY_SET, null, null);
		diffNodeUI.getViewerHelper().setInput(diffNode);
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

}
