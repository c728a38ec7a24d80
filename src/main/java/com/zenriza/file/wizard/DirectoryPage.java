/*
 * Hosts the DirectoryComposite that edits the wizard's own node and passes the composite's
 * validity on to the page's completeness. It also tells DirectoryWizard which page is showing
 * through activePage. performFinish compares that field with the directory page to decide whether
 * to remove a file node the wizard created.
 */
package com.zenriza.file.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.file.composite.DirectoryComposite;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * This is just the wizard page to hold the directory Composite.
 * 
 */

// creation page
class DirectoryPage extends MdWizardPage {

	final DirectoryWizard wizard;

	DirectoryPage(DirectoryWizard wizard, String pageName, MdNode object) {
		super(pageName, object);
		this.wizard = wizard;
	}

	@Override
	public void setVisible(boolean b) {
		// Clearing on hide and setting on show means activePage points at this page only while it
		// is displayed.
		if (!b) {
			wizard.activePage = null;
		} else {
			wizard.activePage = this;
		}
		super.setVisible(b);
	}

	public void createControl(Composite parent) {
		ScrolledComposite s = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		DirectoryComposite directoryComposite = new DirectoryComposite(s, SWT.NONE) {

			@Override
			public MdNode getDirectory() {
				return DirectoryPage.this.getNode();
			}

			@Override
			public void handleIsComplete(boolean valid) {
				DirectoryPage.this.setPageComplete(valid);
			};

		};

		directoryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ScrolledCompositeWizardHelper.adaptToContent(s, directoryComposite);
		setControl(s);
		// Called after setControl so the page starts from the composite's current state instead of
		// waiting for a change.
		setPageComplete(directoryComposite.isComplete());
	}

}
