/*
 * Binds a TableViewer to the children of one node that share a defType and turns cell edits and
 * button presses into model changes. setDefaultLabelProvider must run to create the columns, cell
 * editors and cell modifier; the column properties it sets are what both the label provider and
 * the modifier use to map a column to a value through the static value lookup. Add, delete, up and
 * down are wired by their add* methods; each change is applied, the rows refreshed, and then the
 * matching abstract handle method is called.
 */
package com.zenriza.md.ui.edit.custom;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;

import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.Util;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.Tech;

/**
 * A table of a node's children of one defType: one row per child, columns name, position and one
 * per property of the children's level, all editable. Buttons add, delete and move children.
 * Each change goes into the model (through its editing domain) and is then handed to the
 * handle* methods.
 */
public abstract class MdTableViewer extends TableViewer {

	/**
	 * Column properties of the two fixed columns and keys in value; any other property is read as
	 * an attribute code.
	 */
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String POSITION = "position"; //$NON-NLS-1$

	private final MdNode mdNode;
	/**
	 * defType of the rows; also picks the level whose properties become columns and the type Add
	 * creates.
	 */
	private final String childDefType;

	/** Orders the rows by position, or by the value of another property. */
	public class MdSorter extends ViewerSorter {
		private final String property;

		public MdSorter(String property) {
			this.property = property;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			MdNode n1 = (MdNode) e1;
			MdNode n2 = (MdNode) e2;
			if (POSITION.equals(property)) {
				BigInteger p1 = n1.getPosition();
				BigInteger p2 = n2.getPosition();
				// A null position sorts after any set one: null against 5 gives 1, so that row
				// goes below.
				return p1 == null ? (p2 == null ? 0 : 1) : p2 == null ? -1 : p1.compareTo(p2);
			}
			return String.valueOf(value(n1, property)).compareTo(String.valueOf(value(n2, property)));
		}
	}

	public MdTableViewer(Composite parent, int style, MdNode mdNode, String childDefType) {
		super(parent, style);
		this.mdNode = mdNode;
		this.childDefType = childDefType;
		setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The viewer's input is not used; rows come from the node, and a null result shows
				// an empty table.
				Object[] elements = MdTableViewer.this.getElements();
				return elements == null ? new Object[0] : elements;
			}
		});
	}

	/** The rows: the node's children of the defType. */
	public Object[] getElements() {
		return mdNode.getNodeByCode(childDefType).toArray();
	}

	public abstract void handleSelection(SelectionEvent e);

	/**
	 * These handlers run after the model change and the refresh, so the table already shows the
	 * new state.
	 */
	public abstract void handleAddNode(MdNode node);

	public abstract void handleModification(MdNode node, String property, Object newValue, Object oldValue);

	public abstract void handleMoveNode(MdNode node, MdNode permut);

	public abstract void handleRemoveNode(MdNode node);

	/** Columns name, position and the level's properties, each with a text cell editor. */
	public void setDefaultLabelProvider() {
		// properties and titles grow in step, so index i names both a column's property and its
		// title; name and position take columns 0 and 1.
		List<String> properties = new ArrayList<String>(Arrays.asList(NAME, POSITION));
		Level level = Tech.findLevel(childDefType);
		List<String> titles = new ArrayList<String>(Arrays.asList("Name", "Position")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Property p : level.getAttribute()) {
			properties.add(p.getCode());
			titles.add(p.getDisplayName() != null ? p.getDisplayName() : p.getCode());
		}
		getTable().setHeaderVisible(true);
		getTable().setLinesVisible(true);
		CellEditor[] editors = new CellEditor[properties.size()];
		for (int i = 0; i < properties.size(); i++) {
			TableColumn column = new TableColumn(getTable(), SWT.NONE);
			column.setText(titles.get(i));
			column.setWidth(90);
			// One text editor per column, at the same index as its property.
			editors[i] = new TextCellEditor(getTable());
		}
		setColumnProperties(properties.toArray(new String[properties.size()]));
		setCellEditors(editors);
		setLabelProvider(new TableLabelProvider());
		setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				Object v = value((MdNode) element, property);
				// The text editor needs a String, so a missing value shows as empty.
				return v == null ? "" : v.toString(); //$NON-NLS-1$
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// JFace may pass the table item rather than the row; the row is its data.
				MdNode node = (MdNode) (element instanceof Item ? ((Item) element).getData() : element);
				Object old = value(node, property);
				String text = value.toString();
				// Text equal to the current value does nothing: no model change, refresh or
				// handler call.
				if (text.equals(old == null ? "" : old.toString())) { //$NON-NLS-1$
					return;
				}
				if (NAME.equals(property)) {
					// The name goes through a SetCommand on the command stack when the node has an
					// editing domain, else it is set directly.
					EditingDomain domain = TransactionUtil.getEditingDomain(node);
					if (domain != null) {
						domain.getCommandStack().execute(new SetCommand(domain, node, MdPackage.eINSTANCE.getElement_Name(), text));
					} else {
						node.setName(text);
					}
				} else if (POSITION.equals(property)) {
					try {
						node.setPositionWithTransaction(new BigInteger(text.trim()));
					} catch (NumberFormatException e) {
						// Text that is not a whole number after trimming is dropped without
						// refresh or handler call.
						return;
					}
				} else {
					// Emptying an attribute cell stores null.
					node.setAttribute(property, text.isEmpty() ? null : text, true);
				}
				refresh();
				// The handler gets the new text and the old value as stored (a BigInteger for
				// position), or an empty string when there was none.
				handleModification(node, property, text, old == null ? "" : old); //$NON-NLS-1$
			}
		});
		getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSelection(e);
			}
		});
	}

	/** Adds a child named after its level, placed after the last one. */
	public void addNewButton(Button button) {
		button.setText("Add"); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<MdNode> rows = rows();
				MdNode node = MdFactoryHelper.createMdNode(childDefType);
				// Last dotted segment of the defType plus row count plus one: defType a.b.Column
				// with three rows gives Column4; a defType without a dot is used whole.
				node.setName(childDefType.substring(childDefType.lastIndexOf('.') + 1) + (rows.size() + 1));
				BigInteger last = BigInteger.ZERO;
				for (MdNode r : rows) {
					if (r.getPosition() != null && r.getPosition().compareTo(last) > 0) {
						last = r.getPosition();
					}
				}
				// One past the highest position, rows without one ignored: positions 2, 7 and none
				// give 8; an empty table gives 1.
				node.setPosition(last.add(BigInteger.ONE));
				Util.commandOnActiveTransaction(mdNode, MdPackage.eINSTANCE.getMdNode_Node(), node, Util.ADD);
				refresh();
				handleAddNode(node);
			}
		});
	}

	/** Deletes the selected child. */
	public void addDeleteButton(Button button) {
		button.setText("Delete"); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected row is deleted; without a selection nothing happens.
				MdNode node = selected();
				if (node != null) {
					Util.commandOnActiveTransaction(mdNode, MdPackage.eINSTANCE.getMdNode_Node(), node, Util.REMOVE);
					refresh();
					handleRemoveNode(node);
				}
			}
		});
	}

	public void addUpButton(Button button) {
		button.setText("Up"); //$NON-NLS-1$
		addMoveListener(button, -1);
	}

	public void addDownButton(Button button) {
		button.setText("Down"); //$NON-NLS-1$
		addMoveListener(button, 1);
	}

	/** Swaps the positions of the selected child and its neighbour in the table's order. */
	private void addMoveListener(Button button, int step) {
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MdNode node = selected();
				List<MdNode> rows = rows();
				int i = rows.indexOf(node);
				// The first row cannot go up nor the last one down; with no selection nothing
				// moves.
				if (node == null || i + step < 0 || i + step >= rows.size()) {
					return;
				}
				MdNode permut = rows.get(i + step);
				// A row without position uses its 1-based place instead: moving the second row up
				// with positions unset gives it 1 and the first row 2.
				BigInteger p1 = node.getPosition() != null ? node.getPosition() : BigInteger.valueOf(i + 1);
				BigInteger p2 = permut.getPosition() != null ? permut.getPosition() : BigInteger.valueOf(i + step + 1);
				node.setPositionWithTransaction(p2);
				permut.setPositionWithTransaction(p1);
				refresh();
				handleMoveNode(node, permut);
			}
		});
	}

	/** The rows in the table's order. */
	private List<MdNode> rows() {
		List<MdNode> rows = new ArrayList<MdNode>();
		for (int i = 0; i < getTable().getItemCount(); i++) {
			// getElementAt follows the displayed order, so the neighbour is the row the user sees
			// above or below.
			rows.add((MdNode) getElementAt(i));
		}
		return rows;
	}

	private MdNode selected() {
		Object o = getStructuredSelection().getFirstElement();
		return o instanceof MdNode ? (MdNode) o : null;
	}

	private static Object value(MdNode node, String property) {
		if (NAME.equals(property)) {
			return node.getName();
		} else if (POSITION.equals(property)) {
			return node.getPosition();
		}
		// Attribute columns are keyed by the property's code, read back here by short code.
		return node.getAttributeValueByShortCode(property);
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column index to property through the column properties set by
			// setDefaultLabelProvider; null values show as empty.
			Object v = value((MdNode) element, (String) getColumnProperties()[columnIndex]);
			return v == null ? "" : v.toString(); //$NON-NLS-1$
		}
	}
}
