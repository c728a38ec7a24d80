/*
 * Property page that shows a FileFieldPropertiesComposite for the page's node, forwards visibility
 * to it and hides the Defaults and Apply buttons.
 */
package com.zenriza.file.properties;

import com.zenriza.file.composite.FileFieldPropertiesComposite;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FileReversePage extends MdPropertyPage {

	private FileFieldPropertiesComposite composite;

	@Override
	protected Control createContents(Composite parent) {
		composite = new FileFieldPropertiesComposite(parent, SWT.NONE) {
			// The no-argument hook of this composite is left empty, since the page has no
			// completion or error state to update.
			@Override
			public void handleModification() {

			}

			public MdNode getFile() {
				return FileReversePage.this.getMdNode();
			}
		};
		return composite;
	}

	@Override
	public void setVisible(boolean visible) {
		composite.setVisible(visible);
		super.setVisible(visible);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		getDefaultsButton().setVisible(false);
		getApplyButton().setVisible(false);
	}
}
