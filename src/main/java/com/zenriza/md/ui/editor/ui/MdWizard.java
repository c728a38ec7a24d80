package com.zenriza.md.ui.editor.ui;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;

import com.stambia.md.MdNode;

/**
 * A wizard on a metadata node. The opener gives the node (setNode) before the wizard's pages are
 * added, and tells whether the node is being created (setCreation). Changes made to the node's
 * file while the wizard is open are undone when it is cancelled.
 */
public abstract class MdWizard extends Wizard {

	private MdNode node;
	private boolean creation;
	private String configuration;
	private CommandStack stack;
	private Command lastBeforeOpen;

	public MdWizard() {
		super();
	}

	public MdNode getNode() {
		return node;
	}

	public void setNode(MdNode node) {
		this.node = node;
	}

	/** The configuration the node's action was run with (IExecute.run). */
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	/** True when the wizard creates its node, false when it works on an existing one. */
	public boolean isCreation() {
		return creation;
	}

	public void setCreation(boolean creation) {
		this.creation = creation;
	}

	/** No page by default. */
	@Override
	public void addPages() {
	}

	/** Notes where the node's command stack stands when the wizard is opened. */
	@Override
	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		if (wizardContainer != null && stack == null && getNode() != null) {
			EditingDomain domain = TransactionUtil.getEditingDomain(getNode());
			if (domain != null) {
				stack = domain.getCommandStack();
				lastBeforeOpen = stack.getUndoCommand();
			}
		}
	}

	/** Undoes what was done to the node's file since the wizard was opened. */
	@Override
	public boolean performCancel() {
		while (stack != null && stack.canUndo() && stack.getUndoCommand() != lastBeforeOpen) {
			stack.undo();
		}
		return super.performCancel();
	}
}
