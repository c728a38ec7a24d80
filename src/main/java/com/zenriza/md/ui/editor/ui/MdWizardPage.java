package com.zenriza.md.ui.editor.ui;

import org.eclipse.jface.wizard.WizardPage;

import com.stambia.md.MdNode;

/** A wizard page on a metadata node. */
public abstract class MdWizardPage extends WizardPage {

	private final MdNode node;

	public MdWizardPage(String pageName, MdNode node) {
		super(pageName);
		this.node = node;
	}

	public MdNode getNode() {
		return node;
	}
}
