// Stands in for the host designer: the view holding the tree of the metadata file's nodes.
package com.stambia.designer.standin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

import com.stambia.md.MdNode;
import com.stambia.tech.Level;

/**
 * The tree of the file's nodes (name and level). The right-click menu of a node offers what its
 * level declares ({@link NodeMenu}). Every change of the model refreshes the tree and saves the file.
 */
public class MetadataView extends ViewPart {

	public static final String ID = "com.stambia.designer.standin.metadataView";

	private TreeViewer viewer;
	private MetadataFile file;
	private final AtomicBoolean changePending = new AtomicBoolean();
	private Display display;

	@Override
	public void createPartControl(Composite parent) {
		display = parent.getDisplay();
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return new Object[] { ((MetadataFile) input).getRoot() };
			}

			@Override
			public Object[] getChildren(Object node) {
				return ((MdNode) node).getNode().toArray();
			}

			@Override
			public Object getParent(Object node) {
				return ((MdNode) node).eContainer() instanceof MdNode ? ((MdNode) node).eContainer() : null;
			}

			@Override
			public boolean hasChildren(Object node) {
				return !((MdNode) node).getNode().isEmpty();
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				MdNode node = (MdNode) element;
				Level level = node.getLevel();
				String levelName = level != null ? level.getXmlName() : node.getDefType();
				return node.getName() == null || node.getName().isEmpty() ? levelName
						: node.getName() + "  (" + levelName + ")";
			}
		});
		try {
			file = new MetadataFile(StandinApplication.file);
			file.onChange(this::changed);
			viewer.setInput(file);
			viewer.expandToLevel(4);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ErrorDialog.openError(parent.getShell(), "Metadata", "Cannot open " + StandinApplication.file,
					new Status(IStatus.ERROR, "com.zenriza.metadata", String.valueOf(e.getMessage()), e));
		}
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(m -> {
			Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
			if (selected instanceof MdNode) {
				NodeMenu.fill(m, (MdNode) selected, file, viewer.getControl().getShell());
			}
		});
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().setSelectionProvider(viewer);
	}

	/** A model change (from any thread): refresh and save once the burst of changes is over. */
	private void changed() {
		if (!display.isDisposed() && changePending.compareAndSet(false, true)) {
			display.asyncExec(() -> display.timerExec(300, () -> {
				changePending.set(false);
				if (viewer.getControl().isDisposed()) {
					return;
				}
				viewer.refresh();
				try {
					file.save();
				} catch (Exception e) {
					NodeMenu.error(viewer.getControl().getShell(), "Save", e);
				}
			}));
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
