package com.zenriza.md.ui.editor.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

import com.stambia.md.MdNode;
import com.stambia.md.presentation.custom.ReverseMdNodeContentProvider;

/**
 * A viewer offering nodes to reverse ({@link ReverseProvider} fills it). Its selection is what the
 * user chose: the checked nodes of a tree, the selected ones of another viewer.
 */
public class MdControl {

	public static final int STRING_COMBO_TYPE = 1;
	public static final int REF_COMBO_TYPE = 2;
	public static final int REF_TREE_TYPE = 3;
	public static final int STRING_TYPE = 4;

	private final Viewer control;
	private final String defCodeFeature;
	private final int type;

	/**
	 * @param defCodeFeature the attribute the control stands for, or null when it offers nodes
	 * @param type one of the *_TYPE constants
	 */
	public MdControl(Viewer control, String defCodeFeature, int type) {
		this.control = control;
		this.defCodeFeature = defCodeFeature;
		this.type = type;
	}

	/**
	 * A check box tree of nodes, labelled by name with an icon.
	 *
	 * @param style SWT style bits added to CHECK, BORDER and the scroll bars
	 * @param withChildren whether nodes show their child nodes
	 */
	public static CheckboxTreeViewer createTreeViewer(Composite parent, int style, boolean withChildren) {
		CheckboxTreeViewer viewer = new CheckboxTreeViewer(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | style);
		viewer.setContentProvider(new ReverseMdNodeContentProvider(withChildren));
		viewer.setLabelProvider(new LabelProvider() {
			private Image image;

			@Override
			public String getText(Object element) {
				return element instanceof MdNode ? ((MdNode) element).getName() : String.valueOf(element);
			}

			@Override
			public Image getImage(Object element) {
				if (image == null) {
					image = new Image(viewer.getControl().getDisplay(), 16, 16);
					GC gc = new GC(image);
					gc.setBackground(viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
					gc.fillRectangle(3, 3, 10, 10);
					gc.dispose();
				}
				return image;
			}

			@Override
			public void dispose() {
				if (image != null) {
					image.dispose();
				}
				super.dispose();
			}
		});
		return viewer;
	}

	public Viewer getControl() {
		return control;
	}

	public String getDefCodeFeature() {
		return defCodeFeature;
	}

	public int getType() {
		return type;
	}

	/** The checked elements of a tree, else the selected ones. */
	@SuppressWarnings("rawtypes")
	public List getSelection() {
		if (control instanceof CheckboxTreeViewer) {
			return new ArrayList<Object>(Arrays.asList(((CheckboxTreeViewer) control).getCheckedElements()));
		}
		return new ArrayList<Object>(((StructuredViewer) control).getStructuredSelection().toList());
	}

	/** Shows the elements: the list itself becomes the viewer's input. */
	@SuppressWarnings("rawtypes")
	public void refreshControl(List elements) {
		control.setInput(elements);
		handleInputChanged(elements);
	}

	/** Called once the viewer shows new elements. */
	@SuppressWarnings("rawtypes")
	public void handleInputChanged(List elements) {
	}
}
