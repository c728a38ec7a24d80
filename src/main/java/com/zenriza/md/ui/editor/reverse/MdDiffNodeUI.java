package com.zenriza.md.ui.editor.reverse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import com.stambia.md.MdNode;

/**
 * Shows a difference tree ({@link MdDiffNode}, built by {@link MdDiffBuilder}) as a check box
 * tree, with a search bar, an option to show only the differences and a toolbar, and gives the
 * node the checked entries make ({@link #computeDiffState}).
 */
public class MdDiffNodeUI {

	/** Told of each entry turned into a node of the result. */
	public interface IVisitorHandler {
		void handleVisited(MdDiffNode diff, MdNode createdNode);
	}

	/** The result of the checked entries. */
	public static class DiffState {
		private final MdNode result;

		DiffState(MdNode result) {
			this.result = result;
		}

		/** A detached copy of the root holding what the checked entries apply, or null. */
		public MdNode getResultingMdNode() {
			return result;
		}
	}

	/** Input and check states of the tree; the states of entries not yet shown count too. */
	public class ViewerHelper {

		/** Shows the children of the root entry. */
		public void setInput(Object input) {
			viewer.setInput(input);
		}

		/** Checked entries the filters let through. */
		public Object[] getCheckedElements() {
			List<MdDiffNode> result = new ArrayList<MdDiffNode>();
			for (MdDiffNode d : visible()) {
				if (d.isChecked()) {
					result.add(d);
				}
			}
			return result.toArray();
		}

		/** Checks or unchecks every entry the filters let through. */
		public void setAllChecked(boolean state) {
			for (MdDiffNode d : visible()) {
				d.setChecked(state);
			}
			viewer.refresh();
		}
	}

	private final TabbedPropertySheetWidgetFactory factory;
	private final ViewerHelper helper = new ViewerHelper();
	private CheckboxTreeViewer viewer;
	private Text search;
	private Button onlyDifferences;

	public MdDiffNodeUI(TabbedPropertySheetWidgetFactory factory) {
		this.factory = factory;
	}

	public Control createSearchBar(Composite parent) {
		Composite c = factory.createComposite(parent);
		c.setLayout(new GridLayout(2, false));
		factory.createLabel(c, "Search"); //$NON-NLS-1$
		search = factory.createText(c, "", SWT.BORDER | SWT.SEARCH); //$NON-NLS-1$
		search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		search.addModifyListener(e -> refresh());
		return c;
	}

	public Control createOptionComposite(Composite parent) {
		Composite c = factory.createComposite(parent);
		c.setLayout(new GridLayout());
		onlyDifferences = factory.createButton(c, "Show only differences", SWT.CHECK); //$NON-NLS-1$
		onlyDifferences.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		return c;
	}

	public Control createToolbar(Composite parent) {
		Composite c = factory.createComposite(parent);
		c.setLayout(new GridLayout(4, false));
		button(c, "Select all", () -> helper.setAllChecked(true)); //$NON-NLS-1$
		button(c, "Deselect all", () -> helper.setAllChecked(false)); //$NON-NLS-1$
		button(c, "Expand all", () -> viewer.expandAll()); //$NON-NLS-1$
		button(c, "Collapse all", () -> viewer.collapseAll()); //$NON-NLS-1$
		return c;
	}

	private void button(Composite parent, String text, Runnable action) {
		factory.createButton(parent, text, SWT.PUSH).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
	}

	public CheckboxTreeViewer createViewer(Composite parent) {
		viewer = new CheckboxTreeViewer(factory.createTree(parent, SWT.CHECK | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL));
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return input instanceof MdDiffNode ? ((MdDiffNode) input).getChildren().toArray() : new Object[0];
			}

			@Override
			public Object[] getChildren(Object element) {
				return ((MdDiffNode) element).getChildren().toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((MdDiffNode) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((MdDiffNode) element).getChildren().isEmpty();
			}
		});
		viewer.setLabelProvider(new DiffLabelProvider());
		viewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return ((MdDiffNode) element).isChecked();
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		viewer.addCheckStateListener(this::checkStateChanged);
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {
				return shown((MdDiffNode) element);
			}
		});
		return viewer;
	}

	public ViewerHelper getViewerHelper() {
		return helper;
	}

	/**
	 * The node the checked entries make: a detached copy of the root (its old side) whose children
	 * are, entry by entry, a checked new node, a changed or unchanged node with the values of the
	 * side its check chooses, an old-only node unless it is checked and of a defType to delete;
	 * old children without an entry are kept as they are.
	 */
	public DiffState computeDiffState(IVisitorHandler handler, List<String> defTypesToDelete) throws Exception {
		Object input = viewer == null ? null : viewer.getInput();
		if (!(input instanceof MdDiffNode)) {
			return new DiffState(null);
		}
		return new DiffState(result((MdDiffNode) input, handler, defTypesToDelete));
	}

	private static MdNode result(MdDiffNode d, IVisitorHandler handler, List<String> toDelete) {
		MdNode created;
		if (d.getParent() == null) {
			created = (d.getOldNode() != null ? d.getOldNode() : d.getNewNode()).copy(0);
		} else if (d.getState() == MdDiffNode.State.NEW) {
			if (!d.isChecked()) {
				return null;
			}
			created = d.getNewNode().copy(0);
		} else if (d.getState() == MdDiffNode.State.OLD) {
			if (d.isChecked() && toDelete != null && toDelete.contains(d.getOldNode().getDefType())) {
				return null;
			}
			created = d.getOldNode().copy(0);
		} else {
			created = (d.isChecked() ? d.getNewNode() : d.getOldNode()).copy(0);
		}
		if (handler != null) {
			handler.handleVisited(d, created);
		}
		Set<MdNode> withEntry = new HashSet<MdNode>();
		for (MdDiffNode child : d.getChildren()) {
			withEntry.add(child.getOldNode());
			MdNode c = result(child, handler, toDelete);
			if (c != null) {
				created.getNode().add(c);
			}
		}
		if (d.getOldNode() != null && d.getNewNode() != null) {
			for (MdNode old : d.getOldNode().getNode()) {
				if (!withEntry.contains(old)) {
					created.getNode().add(EcoreUtil.copy(old));
				}
			}
		}
		return created;
	}

	/** Checking an entry checks its subtree and its parents; unchecking unchecks its subtree. */
	private void checkStateChanged(CheckStateChangedEvent event) {
		MdDiffNode d = (MdDiffNode) event.getElement();
		setSubtree(d, event.getChecked());
		for (MdDiffNode p = d.getParent(); event.getChecked() && p != null; p = p.getParent()) {
			p.setChecked(true);
		}
		viewer.refresh();
	}

	private static void setSubtree(MdDiffNode d, boolean checked) {
		d.setChecked(checked);
		for (MdDiffNode c : d.getChildren()) {
			setSubtree(c, checked);
		}
	}

	private void refresh() {
		viewer.refresh();
	}

	/** Entries the viewer's filters let through, parents first. */
	private List<MdDiffNode> visible() {
		List<MdDiffNode> result = new ArrayList<MdDiffNode>();
		if (viewer.getInput() instanceof MdDiffNode) {
			collect((MdDiffNode) viewer.getInput(), result);
		}
		return result;
	}

	private void collect(MdDiffNode parent, List<MdDiffNode> result) {
		children: for (MdDiffNode c : parent.getChildren()) {
			for (ViewerFilter f : viewer.getFilters()) {
				if (!f.select(viewer, parent, c)) {
					continue children;
				}
			}
			result.add(c);
			collect(c, result);
		}
	}

	/** Whether the search text and the differences option let the entry (or a descendant) show. */
	private boolean shown(MdDiffNode d) {
		String text = search == null ? "" : search.getText().trim().toLowerCase(); //$NON-NLS-1$
		boolean only = onlyDifferences != null && onlyDifferences.getSelection();
		if ((text.isEmpty() || label(d).toLowerCase().contains(text)) && (!only || d.getState() != MdDiffNode.State.SAME)) {
			return true;
		}
		for (MdDiffNode c : d.getChildren()) {
			if (shown(c)) {
				return true;
			}
		}
		return false;
	}

	private static String label(MdDiffNode d) {
		MdNode n = d.getNode();
		String type = n.getDefType() == null ? "" : n.getDefType().substring(n.getDefType().lastIndexOf('.') + 1); //$NON-NLS-1$
		return (n.getName() == null ? "" : n.getName()) + " [" + type + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Name and type, coloured by state: new green, old red, changed blue. */
	private static class DiffLabelProvider extends LabelProvider implements IColorProvider {
		@Override
		public String getText(Object element) {
			MdDiffNode d = (MdDiffNode) element;
			switch (d.getState()) {
			case NEW:
				return label(d) + " (new)"; //$NON-NLS-1$
			case OLD:
				return label(d) + " (removed)"; //$NON-NLS-1$
			case CHANGED:
				return label(d) + " (changed)"; //$NON-NLS-1$
			default:
				return label(d);
			}
		}

		@Override
		public Color getForeground(Object element) {
			switch (((MdDiffNode) element).getState()) {
			case NEW:
				return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
			case OLD:
				return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			case CHANGED:
				return Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
			default:
				return null;
			}
		}

		@Override
		public Color getBackground(Object element) {
			return null;
		}
	}
}
