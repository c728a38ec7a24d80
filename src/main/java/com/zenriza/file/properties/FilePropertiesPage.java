/*
 * Property page that edits a file node through FilePropertiesComposite and keeps the page's valid
 * flag and error message in step with the composite's name check. checkIfValid runs after each
 * edit of the name field and each time the page is shown.
 */
package com.zenriza.file.properties;

import com.zenriza.file.composite.FilePropertiesComposite;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FilePropertiesPage extends MdPropertyPage {

	private FilePropertiesComposite composite;

	@Override
	protected Control createContents(Composite parent) {
		composite = new FilePropertiesComposite(parent, SWT.NONE) {
			@Override
			public void handleModification(Object object) {
				// Only events whose control is the name field trigger validation; other edits
				// leave the page state unchanged.
				if (object instanceof MdControlManager.MdControlEvent
						&& ((MdControlManager.MdControlEvent) object).control == FilePropertiesPage.this.composite
								.getNameField()) {
					FilePropertiesPage.this.checkIfValid();
				}
			}

			public MdNode getFile() {
				return FilePropertiesPage.this.getMdNode();
			}
		};
		return composite;
	}

	private void checkIfValid() {
		// isNameValid returns null for an acceptable name, otherwise the text shown as the page
		// error.
		String msg = composite.isNameValid();
		if (msg != null) {
			setValid(false);
			setErrorMessage(msg);
		} else {
			setValid(true);
			setErrorMessage(null);
		}
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		getDefaultsButton().setVisible(false);
		getApplyButton().setVisible(false);
	}

	@Override
	public void setVisible(boolean visible) {
		composite.setVisible(visible);

		super.setVisible(visible);
		// Revalidating on show makes the page state match the current name.
		if (visible)
			checkIfValid();
	}

}
