/*
 * Shows a FileFieldPropertiesComposite inside a scrolled composite as a page of DirectoryWizard.
 * The composite edits the file node that the wizard's getFile returns, which creates that node
 * under the directory node on first use. Each modification recomputes the page's completeness from
 * the composite.
 */
package com.zenriza.file.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.file.composite.FileFieldPropertiesComposite;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * This is just the wizard page to hold the reverseComposite Composite.
 * 
 */

// creation page
class DirectoryFieldPropertiesPage extends MdWizardPage {

	final DirectoryWizard wizard;

	DirectoryFieldPropertiesPage(DirectoryWizard wizard, String pageName, MdNode object) {
		super(pageName, object);
		this.wizard = wizard;
	}

	public void createControl(Composite parent) {

		final ScrolledComposite s = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		FileFieldPropertiesComposite reverseComposite = new FileFieldPropertiesComposite(s, SWT.NONE) {
			@Override
			public void handleModification() {
				// Completeness changes only here, on modification; createControl sets no starting
				// value.
				DirectoryFieldPropertiesPage.this.setPageComplete(isComplete());
			}

			// Delegates to the wizard so that this page and the properties page edit the same
			// node.
			@Override
			public MdNode getFile() {
				return wizard.getFile();
			}
		};
		reverseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ScrolledCompositeWizardHelper.adaptToContent(s, reverseComposite);
		setControl(s);
	}
}
