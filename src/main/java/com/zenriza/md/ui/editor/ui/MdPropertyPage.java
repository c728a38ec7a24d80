package com.zenriza.md.ui.editor.ui;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.dialogs.PropertyPage;

import com.stambia.md.MdNode;

/**
 * A property page of a metadata node: the page's element adapts to the node. Edits go into the
 * model as they are made.
 */
public abstract class MdPropertyPage extends PropertyPage {

	public MdNode getMdNode() {
		return Adapters.adapt(getElement(), MdNode.class);
	}

	/** Whether the page is offered for that node. */
	public boolean isAvailable(MdNode node) {
		return true;
	}
}
