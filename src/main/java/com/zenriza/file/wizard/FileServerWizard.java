/*
 * Creates a com.stambia.file.directory node and adds it under the current node through the editing
 * domain's command stack. The wizard then switches to that child before DirectoryWizard's own
 * setup runs.
 */
package com.zenriza.file.wizard;

import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.util.MdFactoryHelper;

import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

public class FileServerWizard extends DirectoryWizard {

	@Override
	public void init() {
		MdNode parent = getNode();
		MdNode child = MdFactoryHelper
				.createMdNode("com.stambia.file.directory");
		EditingDomain editingDomain = TransactionUtil
				.getEditingDomain(parent);
		editingDomain.getCommandStack().execute(
				new AddCommand(editingDomain, parent, MdPackage.eINSTANCE
						.getMdNode_Node(), child));
		// This must come before super.init so that super.init runs with the child as the wizard's
		// node.
		setNode(child);
		super.init();
	}

}
