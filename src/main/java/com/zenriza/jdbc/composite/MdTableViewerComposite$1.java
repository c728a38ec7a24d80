/*
 * Subclasses MdTableViewer for a MdTableViewerComposite, passing parent, style, node and filter to
 * the superclass and overriding the selection, add, modification, move and remove handlers with
 * empty bodies, so those events cause no action here.
 */
package com.zenriza.jdbc.composite;

import com.zenriza.md.ui.edit.custom.MdTableViewer;
import com.stambia.md.MdNode;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

class MdTableViewerComposite$1 extends MdTableViewer {
	MdTableViewerComposite$1(MdTableViewerComposite composite, Composite parent, int style, MdNode mdNode, String filter) {
		super(parent, style, mdNode, filter);
		this.composite = composite;
	}

	final MdTableViewerComposite composite;
	
	public void handleSelection(SelectionEvent e) {
		
	}

	public void handleAddNode(MdNode node) {
		
	}

	public void handleModification(MdNode node, String property,
			Object value, Object oldValue) {
		
	}

	public void handleMoveNode(MdNode node, MdNode permut) {
		
	}

	public void handleRemoveNode(MdNode node) {		
	}
}
