package com.zenriza.md.ui.editor.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.tech.Property;
import com.stambia.tech.PropertyType;

/**
 * Binds widgets to a node: a label shows the name of a property, a value widget (Text, Combo, or
 * the Combo of a ComboViewer for a reference) edits the attribute of a property, a name widget the
 * node's name. A property is given by its XML name or its short code. Each edit is written to the
 * model through the node's editing domain (a reference takes only a node, anything else unsets it),
 * then told to the listeners.
 */
public class MdControlManager {

	/** Kinds of control. */
	public static final int LABEL = 0;
	public static final int VALUE = 1;
	public static final int NAME = 3;

	/** An edit made through a bound widget. */
	public static class MdControlEvent {
		public Control control;
		public MdControl mdControl;
		public MdNode node;
		public Object newValue;
		public Object oldValue;
	}

	@FunctionalInterface
	public interface MdControlListener {
		void modifyValue(MdControlEvent event);
	}

	/** Gives the values a value widget offers. */
	public interface DataLoader {
		@SuppressWarnings("rawtypes")
		List loadData();
	}

	/** A widget bound to a node's name, a property label or an attribute. */
	public class MdControl {
		private final Control control;
		private final MdNode node;
		private final String code;
		private final int kind;
		private final String defaultValue;
		private boolean mandatory;
		private DataLoader dataLoader;
		private ComboViewer viewer;

		MdControl(Control control, MdNode node, String code, int kind, String defaultValue) {
			this.control = control;
			this.node = node;
			this.code = code;
			this.kind = kind;
			this.defaultValue = defaultValue;
		}

		public void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}

		public void setEnable(boolean enabled) {
			control.setEnabled(enabled);
		}

		public void setDataLoader(DataLoader dataLoader) {
			this.dataLoader = dataLoader;
		}

		/** The combo offers the candidate nodes of the reference, plus what the viewer adds. */
		public void setViewer(ComboViewer viewer) {
			this.viewer = viewer;
			viewer.addSelectionChangedListener(e -> {
				if (!loading) {
					changed(this, getValue());
				}
			});
		}

		/** The widget's value: its text, or the element selected in the viewer. */
		public Object getValue() {
			if (viewer != null) {
				return viewer.getStructuredSelection().getFirstElement();
			} else if (control instanceof Text) {
				return ((Text) control).getText();
			} else if (control instanceof Combo) {
				return ((Combo) control).getText();
			}
			return null;
		}

		/** Shows the value and writes it to the model. */
		public void setValue(Object value) {
			show(value);
			changed(this, value);
		}

		/** Offers the loader's values, keeping the current one. */
		public void initWithDataLoader() {
			if (dataLoader != null && control instanceof Combo) {
				String current = ((Combo) control).getText();
				loading = true;
				try {
					((Combo) control).removeAll();
					for (Object o : dataLoader.loadData()) {
						((Combo) control).add(String.valueOf(o));
					}
					((Combo) control).setText(current);
				} finally {
					loading = false;
				}
			}
		}

		private Property property() {
			if (code == null || node.getLevel() == null) {
				return null;
			}
			Property p = node.getLevel().getAttributeByXmlName(code);
			return p != null ? p : node.getLevel().getAttributeByShortCode(code);
		}

		private String shortCode() {
			Property p = property();
			return p != null ? p.getCode() : code;
		}

		private boolean isReference() {
			Property p = property();
			return p != null && p.getType() == PropertyType.REFERENCE;
		}

		/** The value in the model. */
		private Object modelValue() {
			if (kind == NAME) {
				return node.getName();
			}
			Attribute a = node.getAttributeByShortCode(shortCode());
			if (a == null) {
				return null;
			}
			return isReference() ? a.getRef() : a.getValue();
		}

		private void show(Object value) {
			loading = true;
			try {
				if (viewer != null) {
					viewer.setSelection(value == null ? StructuredSelection.EMPTY : new StructuredSelection(value));
				} else if (control instanceof Text) {
					((Text) control).setText(value == null ? "" : value.toString()); //$NON-NLS-1$
				} else if (control instanceof Combo) {
					Combo combo = (Combo) control;
					String text = value == null ? "" : value.toString(); //$NON-NLS-1$
					if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
						combo.select(Arrays.asList(combo.getItems()).indexOf(text));
					} else {
						combo.setText(text);
					}
				}
			} finally {
				loading = false;
			}
		}

		/** Loads the label text, the offered values and the model value into the widget. */
		private void load() {
			Property p = property();
			if (kind == LABEL) {
				if (control instanceof Label) {
					((Label) control).setText(p != null && p.getDisplayName() != null ? p.getDisplayName() : code);
				}
				return;
			}
			if (viewer != null) {
				loading = true;
				try {
					viewer.setInput(candidates());
				} finally {
					loading = false;
				}
			} else if (control instanceof Combo && ((Combo) control).getItemCount() == 0 && p != null
					&& p.getMdXpathAccess() != null && !p.getMdXpathAccess().isEmpty()) {
				for (Object o : evaluateSet(p.getMdXpathAccess())) {
					((Combo) control).add(String.valueOf(o));
				}
			}
			Object value = modelValue();
			if ((value == null || "".equals(value)) && defaultValue != null) { //$NON-NLS-1$
				value = defaultValue;
				write(value);
			}
			show(value);
		}

		/**
		 * Nodes a reference may point to: those of the property's XPath access, else the nodes of
		 * the same type beside the node.
		 */
		private ArrayList<Object> candidates() {
			Property p = property();
			ArrayList<Object> result = new ArrayList<Object>();
			if (p != null && p.getMdXpathAccess() != null && !p.getMdXpathAccess().isEmpty()) {
				result.addAll(evaluateSet(p.getMdXpathAccess()));
			} else if (node.eContainer() instanceof MdNode) {
				result.addAll(((MdNode) node.eContainer()).getNodeByCode(node.getDefType()));
			}
			return result;
		}

		private List<?> evaluateSet(String xpath) {
			try {
				Object o = node.evaluateMdSet(xpath);
				return o instanceof List ? (List<?>) o : new ArrayList<Object>();
			} catch (XPathExpressionException e) {
				return new ArrayList<Object>();
			}
		}

		/** Writes the value to the model, through the editing domain when the node has one. */
		private void write(Object value) {
			EditingDomain domain = TransactionUtil.getEditingDomain(node);
			Command command;
			if (kind == NAME) {
				command = new SetCommand(domain, node, MdPackage.eINSTANCE.getElement_Name(), value);
			} else if (isReference()) {
				Object ref = value instanceof MdNode ? value : null;
				Attribute a = node.getAttributeByShortCode(shortCode());
				if (a != null) {
					command = new SetCommand(domain, a, MdPackage.eINSTANCE.getAttribute_Ref(), ref);
				} else {
					a = MdFactory.eINSTANCE.createAttribute();
					a.setDefType(node.getDefType() + "." + shortCode()); //$NON-NLS-1$
					a.setRef((MdNode) ref);
					command = new AddCommand(domain, node, MdPackage.eINSTANCE.getMdNode_Attribute(), a);
				}
			} else {
				String s = value == null ? null : value.toString();
				command = node.setAttributeCommand(shortCode(), s == null || s.isEmpty() ? null : s);
			}
			if (domain != null) {
				domain.getCommandStack().execute(command);
			} else if (command.canExecute()) {
				command.execute();
			}
		}
	}

	private final List<MdControl> controls = new ArrayList<MdControl>();
	private final List<MdControlListener> listeners = new ArrayList<MdControlListener>();
	private boolean loading;

	public MdControl addControl(Control control, MdNode node, String code, int kind, boolean editable, boolean variables) {
		return addControl(control, node, code, kind, editable, null, variables);
	}

	/**
	 * @param code XML name or short code of the property, null for the name
	 * @param kind {@link #LABEL}, {@link #VALUE} or {@link #NAME}
	 * @param editable false for widgets only showing something
	 * @param defaultValue written to the model when the attribute has no value
	 * @param variables whether the value may hold variables (no effect here)
	 */
	public MdControl addControl(Control control, MdNode node, String code, int kind, boolean editable, String defaultValue,
			boolean variables) {
		MdControl mdControl = new MdControl(control, node, code, kind, defaultValue);
		controls.add(mdControl);
		if (editable && kind != LABEL) {
			if (control instanceof Text) {
				((Text) control).addModifyListener(e -> {
					if (!loading) {
						changed(mdControl, ((Text) control).getText());
					}
				});
			} else if (control instanceof Combo) {
				((Combo) control).addModifyListener(e -> {
					if (!loading && mdControl.viewer == null) {
						changed(mdControl, ((Combo) control).getText());
					}
				});
			}
		}
		return mdControl;
	}

	public void addListener(MdControlListener listener) {
		listeners.add(listener);
	}

	/** Loads the model into every bound widget. */
	public void init() {
		for (MdControl c : controls) {
			c.load();
		}
	}

	/** Loads again the widgets bound to that property (for instance after the candidates changed). */
	public void refresh(String code) {
		for (MdControl c : controls) {
			if (code.equals(c.code)) {
				c.load();
			}
		}
	}

	/** True when every mandatory widget holds a value. */
	public boolean isComplete() {
		for (MdControl c : controls) {
			Object v = c.getValue();
			if (c.mandatory && (v == null || "".equals(v))) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	/** Labels nodes by name and strings as they are. */
	public static void initComboViewerProvider(ComboViewer viewer) {
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof MdNode ? ((MdNode) element).getName() : String.valueOf(element);
			}
		});
	}

	private void changed(MdControl mdControl, Object value) {
		MdControlEvent event = new MdControlEvent();
		event.control = mdControl.control;
		event.mdControl = mdControl;
		event.node = mdControl.node;
		event.oldValue = mdControl.modelValue();
		event.newValue = value;
		// Written first: listeners read the new value from the model (e.g. the file type).
		mdControl.write(event.newValue);
		for (MdControlListener l : new ArrayList<MdControlListener>(listeners)) {
			l.modifyValue(event);
		}
	}
}
