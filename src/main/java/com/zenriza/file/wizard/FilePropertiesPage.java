/*
 * Hosts a FilePropertiesComposite for FileWizard's file node and handles edits the same way as the
 * directory variant: a name error sets an error message and blocks the page, and otherwise the
 * message is cleared and completeness follows the composite. Unlike that variant, it keeps no
 * hidden-page state and reads the wizard's file field directly.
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
class FilePropertiesPage extends MdWizardPage {

	final FileWizard wizard;

	FilePropertiesPage(FileWizard wizard, String pageName, MdNode object) {
		super(pageName, object);
		this.wizard = wizard;
	}

	public void createControl(Composite parent) {
		ScrolledComposite s = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		FilePropertiesComposite composite = new FilePropertiesComposite(s, SWT.NONE) {

			@Override
			public void handleModification(Object parent) {
				String nameError = isNameValid();
				if (nameError != null) {
					FilePropertiesPage.this.setPageComplete(false);
					FilePropertiesPage.this.setMessage(nameError, IMessageProvider.ERROR);
				} else {
					FilePropertiesPage.this.setMessage(null);
					FilePropertiesPage.this.setPageComplete(isComplete());
				}
			}

			@Override
			public MdNode getFile() {
				// Reads the field rather than a getter. FileWizard assigns it in addPages before
				// the pages are built, so it is set by the time the composite calls this.
				return wizard.file;
			}

		};
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ScrolledCompositeWizardHelper.adaptToContent(s, composite);
		setControl(s);
	}

}
