/*
 * Before the inherited reverse wizard runs, this adds a new JSON root object under the current
 * metadata node and makes that root the wizard's node.
 */
package com.zenriza.addons.json.wizard;

import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.util.MdFactoryHelper;

import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

public class JSonSchemaWizard extends JSonReverseWizard {
	/**
	 * initializes the Metadata model with an empty JSON root object.
	 */
	@Override
	public void init() {
		final MdNode parent = getNode();
		final MdNode child = MdFactoryHelper.createMdNode("com.stambia.json.rootObject");
		final EditingDomain editingDomain = TransactionUtil.getEditingDomain(parent);
		final AddCommand add = new AddCommand(editingDomain, parent, MdPackage.eINSTANCE.getMdNode_Node(), child);
		// The addition runs as a command on the editing domain's command stack rather than as a
		// direct list change.
		editingDomain.getCommandStack().execute(add);
		setNode(child);
		super.init();
	}
}
