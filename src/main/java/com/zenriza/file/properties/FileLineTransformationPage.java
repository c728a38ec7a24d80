/*
 * Property page that shows a FileTransformationComposite for the page's node and passes it the
 * string "transformLineScript". The composite reads its node through getFile, and edits are not
 * acted on. Visibility is forwarded to the composite, and the Defaults and Apply buttons are
 * hidden.
 */
package com.zenriza.file.properties;

import com.zenriza.file.composite.FileTransformationComposite;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FileLineTransformationPage extends MdPropertyPage {

	private FileTransformationComposite composite;

	@Override
	protected Control createContents(Composite parent) {
		composite = new FileTransformationComposite(parent, SWT.NONE,
				"transformLineScript") {
			@Override
			public MdNode getFile() {
				return FileLineTransformationPage.this.getMdNode();
			}

			// Left empty because the page keeps no valid state that an edit could change.
			@Override
			public void handleModification(Object object) {
			}
		};
		return composite;
	}

	@Override
	public void setVisible(boolean visible) {
		// Relies on createContents having already set composite.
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
