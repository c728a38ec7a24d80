/*
 * Property page that shows a FileTransformationComposite for the page's node with the string
 * "transformScript". It forwards visibility to the composite and hides the Defaults and Apply
 * buttons.
 */
package com.zenriza.file.properties;

import com.zenriza.file.composite.FileTransformationComposite;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FileTransformationPage extends MdPropertyPage {

	private FileTransformationComposite composite;

	@Override
	protected Control createContents(Composite parent) {
		composite = new FileTransformationComposite(parent, SWT.NONE,
				"transformScript") {
			@Override
			public MdNode getFile() {
				return FileTransformationPage.this.getMdNode();
			}

			// Edits are ignored, so the page's valid state never changes.
			@Override
			public void handleModification(Object object) {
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
		// The buttons are hidden only after super.createControl has built the page.
		super.createControl(parent);
		getDefaultsButton().setVisible(false);
		getApplyButton().setVisible(false);
	}

}
