/*
 * Wizard page that places a FileFieldPropertiesComposite for the wizard's node inside a scrolled
 * container. Page completion is recomputed from isComplete each time the composite reports an
 * edit.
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

public class FileReverseWizardPage extends MdWizardPage {

	public FileReverseWizardPage(String pageName, MdNode file) {
		super(pageName, file);
		// The page is marked complete until the first edit recomputes it.
		setPageComplete(true);
	}

	@Override
	public void createControl(Composite parent) {
		ScrolledComposite scrolled = ScrolledCompositeWizardHelper
				.createScrolledComposite(parent);
		FileFieldPropertiesComposite composite = new FileFieldPropertiesComposite(
				scrolled, SWT.NONE) {
			@Override
			public void handleModification() {
				FileReverseWizardPage.this.setPageComplete(isComplete());
			}

			@Override
			public MdNode getFile() {
				return FileReverseWizardPage.this.getNode();
			}
		};
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The container is sized after the layout data is set, and the scrolled container, not the
		// composite, becomes the page control.
		ScrolledCompositeWizardHelper.adaptToContent(scrolled, composite);
		setControl(scrolled);
	}

}
