/*
 * Opens a two-page wizard on an existing file node, with a properties page and a reverse page both
 * built on the node returned by getNode. addPages sizes the shell, stores that node in file and
 * then calls init. init must run after that assignment because both pages receive file when they
 * are constructed. Finishing does nothing further here and reports success.
 */
package com.zenriza.file.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;

import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;

/**
 * Wizard editing the properties of an existing file node.
 */
public class FileWizard extends MdWizard {

	private AddCommand firstCommand;
	private TransactionalEditingDomain ted;
	private InternalTransaction tx;
	protected MdNode file;

	/**
	 * just init the setting and add the pages
	 */
	@Override
	public void addPages() {
		getShell().setSize(600, 700);
		file = this.getNode();
		setWindowTitle(Messages.FileWizard_0); 
		init();
	}

	public void init() {
		final MdWizardPage propertiesPage = new FilePropertiesPage(this, Messages.FileWizard_1, file); 
		propertiesPage.setTitle(Messages.FileWizard_2); 
		propertiesPage.setDescription(Messages.FileWizard_3); 

		// add the page for the reverse of the file
		final FileReverseWizardPage reversePage = new FileReverseWizardPage( Messages.FileWizard_4, file); 
		reversePage.setTitle(Messages.FileWizard_5); 
		reversePage.setDescription(Messages.FileWizard_6); 

		// Both pages are configured before being added, and the properties page comes first.
		addPage(propertiesPage);
		addPage(reversePage);

	}

	public boolean performFinish() {
		return true;
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}
}
