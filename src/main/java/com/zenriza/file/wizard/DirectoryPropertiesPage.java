/*
 * Hosts a FilePropertiesComposite for the file node that DirectoryWizard.getFile supplies, which
 * is created under the directory on first use. Each edit first checks the name: an error message
 * blocks the page, and otherwise the message is cleared and completeness comes from the composite.
 * While hidden, the page reports itself complete, and it restores its real state when shown again.
 */
package com.zenriza.file.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.file.composite.FilePropertiesComposite;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * This is just the wizard page to hold the filesComposite Composite.
 * 
 */

// creation page
class DirectoryPropertiesPage extends MdWizardPage {

	final DirectoryWizard wizard;
	/**
	 * Holds the completeness saved when the page is hidden. It starts false, so the first time the
	 * page is shown it stays incomplete until an edit passes the checks.
	 */
	boolean lastComplete;

	DirectoryPropertiesPage(DirectoryWizard wizard, String pageName, MdNode object) {
		super(pageName, object);
		this.wizard = wizard;
	}

	@Override
	public void setVisible(boolean b) {
		if (!b) {
			lastComplete = this.isPageComplete();
			this.setPageComplete(true);
		} else {
			this.setPageComplete(lastComplete);
		}
		super.setVisible(b);

	}

	public void createControl(Composite parent) {
		ScrolledComposite s = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		FilePropertiesComposite composite = new FilePropertiesComposite(s, SWT.NONE) {

			@Override
			public void handleModification(Object parent) {
				String nameError = isNameValid();
				if (nameError != null) {
					DirectoryPropertiesPage.this.setPageComplete(false);
					DirectoryPropertiesPage.this.setMessage(nameError, IMessageProvider.ERROR);
				} else {
					DirectoryPropertiesPage.this.setMessage(null);
					DirectoryPropertiesPage.this.setPageComplete(isComplete());
				}
			}

			@Override
			public MdNode getFile() {
				return wizard.getFile();
			}

		};
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ScrolledCompositeWizardHelper.adaptToContent(s, composite);
		setControl(s);
	}

}
