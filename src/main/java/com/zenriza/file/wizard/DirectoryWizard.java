package com.zenriza.file.wizard;

import com.zenriza.addons.Messages;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.Util;
import com.stambia.md.util.MdFactoryHelper;

/**
 * Wizard describing a directory and a file within it.
 */
public class DirectoryWizard extends MdWizard {

	protected MdNode file;
	private MdWizardPage directoryPage;
	MdWizardPage activePage;

	/**
	 * The constructor.
	 */
	public DirectoryWizard() {
		super();
	}

	/**
	 * just init the setting and add the pages
	 */
	@Override
	public void addPages() {
		getShell().setSize(600, 700);
		this.setWindowTitle(Messages.DirectoryWizard_0);
		init();
	}

	// adds the directory, file properties and field properties pages
	public void init() {

		directoryPage = new DirectoryPage(this, Messages.DirectoryWizard_1, getNode());
		directoryPage.setTitle(Messages.DirectoryWizard_2);
		directoryPage.setDescription(Messages.DirectoryWizard_3);
		addPage(directoryPage);

		final MdWizardPage secondFilePage = new DirectoryPropertiesPage(this, Messages.DirectoryWizard_4, getNode());
		secondFilePage.setTitle(Messages.DirectoryWizard_5);
		secondFilePage.setDescription(Messages.DirectoryWizard_6);
		addPage(secondFilePage);

		final MdWizardPage thirdFilePage = new DirectoryFieldPropertiesPage(this,
				Messages.DirectoryWizard_7, getNode());
		thirdFilePage.setTitle(Messages.DirectoryWizard_8);
		thirdFilePage.setDescription(Messages.DirectoryWizard_9);
		addPage(thirdFilePage);

	}

	/**
	 * Starts true so performFinish removes nothing unless getFile created the file node in this
	 * wizard.
	 */
	boolean fileAlreadyExists = true;

	protected MdNode getFile() {

		// The node is created on first request and attached under the directory node. Later calls,
		// from either page, return the same node.
		if (file == null) {
			fileAlreadyExists = false;
			file = MdFactoryHelper.createMdNode("com.stambia.file.file");
			Util.commandOnActiveTransaction(getNode(),MdPackage.eINSTANCE.getMdNode_Node(),file, 1);
		}
		return file;
	}

	/**
	 * On finish from the directory page, removes again the file created by
	 * this wizard.
	 */
	public boolean performFinish() {

		// Acts only when finish is pressed while the directory page is showing and getFile created
		// the node. A file node that was already set is left in place.
		if ((this.activePage == directoryPage) && !fileAlreadyExists)
			Util.commandOnActiveTransaction(getNode(), MdPackage.eINSTANCE.getMdNode_Node(), file, 2);
		return true;
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

}
