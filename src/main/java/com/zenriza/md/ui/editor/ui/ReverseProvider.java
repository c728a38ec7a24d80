package com.zenriza.md.ui.editor.ui;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import com.stambia.md.MdNode;
import com.stambia.md.custom.ReverseUtil;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

/**
 * Lists, through the connection, the objects a parent node may reverse: for each registered
 * control, one node per object of its level codes, whose name matches the name filter (a SQL LIKE
 * pattern) and, unless all types are wanted, whose type is one of the checked type buttons.
 * handleEvent is called when the listed or chosen objects change.
 */
public abstract class ReverseProvider {

	private final Map<MdControl, String[]> controls = new LinkedHashMap<MdControl, String[]>();
	private final List<Button> typeFilters = new ArrayList<Button>();
	private Button allTypes;
	private Button autoRefresh;
	private Text filter;

	public abstract Connection getConnection();

	/** The node the listed objects go under. */
	public abstract MdNode getParent();

	public void handleEvent() {
	}

	public void setFilter(Text filter) {
		this.filter = filter;
		filter.addModifyListener(e -> autoRefresh());
	}

	public Control createRefresh(Composite parent) {
		Button refresh = new Button(parent, SWT.PUSH);
		refresh.setText("Refresh"); //$NON-NLS-1$
		refresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshAndReport();
			}
		});
		return refresh;
	}

	/** A check box: when checked, changing the name or type filter lists the objects again. */
	public Control createAutoRefresh(Composite parent) {
		autoRefresh = new Button(parent, SWT.CHECK);
		autoRefresh.setText("Auto refresh"); //$NON-NLS-1$
		return autoRefresh;
	}

	public void addControl(MdControl control, String[] levelCodes) {
		controls.put(control, levelCodes);
		if (control.getControl() instanceof CheckboxTreeViewer) {
			((CheckboxTreeViewer) control.getControl()).addCheckStateListener(e -> handleEvent());
		} else {
			((StructuredViewer) control.getControl()).addSelectionChangedListener(e -> handleEvent());
		}
	}

	/** When checked, every type is listed: the type buttons are then disabled. */
	public void setDisableTypeFilter(Button allTypes) {
		this.allTypes = allTypes;
		allTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (Button b : typeFilters) {
					b.setEnabled(!allTypes.getSelection());
				}
				autoRefresh();
			}
		});
	}

	/** A type (the button's text) listed while the button is checked. */
	public void addTypeFilter(Button typeButton) {
		typeFilters.add(typeButton);
		typeButton.setEnabled(allTypes == null || !allTypes.getSelection());
		typeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				autoRefresh();
			}
		});
	}

	/**
	 * Lists the objects again into every control; nothing is listed without a connection.
	 *
	 * @param expandLevel levels of the tree shown expanded
	 * @param all whether to list every object, ignoring the name and type filters
	 */
	public void refreshElements(int expandLevel, boolean all) throws ReverseException {
		Connection connection = getConnection();
		if (connection == null) {
			return;
		}
		String nameFilter = all ? null : filter.getText();
		String[] types = all ? null : types();
		for (Map.Entry<MdControl, String[]> e : controls.entrySet()) {
			List<Object> elements = new ArrayList<Object>();
			for (String code : e.getValue()) {
				for (String name : ReverseUtil.getChildren(code, getParent(), connection, null, nameFilter, types)) {
					MdNode node = MdFactoryHelper.createMdNode(code);
					node.setName(name);
					node.setSubstituteContainer(getParent());
					elements.add(node);
				}
			}
			e.getKey().refreshControl(elements);
			if (e.getKey().getControl() instanceof TreeViewer) {
				((TreeViewer) e.getKey().getControl()).expandToLevel(expandLevel);
			}
		}
		handleEvent();
	}

	/** The checked types, or null for all types. */
	private String[] types() {
		if (allTypes == null || allTypes.getSelection()) {
			return null;
		}
		List<String> types = new ArrayList<String>();
		for (Button b : typeFilters) {
			if (b.getSelection()) {
				types.add(b.getText());
			}
		}
		return types.toArray(new String[types.size()]);
	}

	private void autoRefresh() {
		if (autoRefresh.getSelection()) {
			refreshAndReport();
		}
	}

	private void refreshAndReport() {
		try {
			refreshElements(1, false);
		} catch (ReverseException e) {
			MessageDialog.openError(filter.getShell(), "Refresh", e.getMessage());
		}
	}
}
