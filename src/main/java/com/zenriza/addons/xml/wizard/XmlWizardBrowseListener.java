/*
 * Handles the XML page's browse button: opens a file dialog in the folder of the node's stored
 * xmlPath, stores the chosen file on the page and writes its path into the text field.
 */
package com.zenriza.addons.xml.wizard;

import com.stambia.md.util.MdAttributeNativeEvaluator;
import com.stambia.md.util.MdAttributeReader;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

class XmlWizardBrowseListener extends SelectionAdapter {
	private final Text xmlPathText;
	final XmlWizardXmlPage xmlPage;

	XmlWizardBrowseListener(XmlWizardXmlPage page, Text text) {
		this.xmlPage = page;
		this.xmlPathText = text;
	}

	public void widgetSelected(SelectionEvent e) {
		FileDialog fdlg = new FileDialog(xmlPage.getShell(), SWT.OPEN);
		fdlg.setFilterExtensions(new String[] { "*.xml", "*.*" });
		String path = null;
		try {
			// A non-blank stored path is reduced to its folder, e.g. "/data/in/order.xml" gives
			// "/data/in"; an XPath failure is only printed.
			path = xmlPage.wizard.getFile().evaluate("@xmlPath"); //$NON-NLS-1$
			if (path != null && !path.trim().isEmpty()) {
				path = new File(path).getParent();
			}
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}
		if (path != null) {
			fdlg.setFilterPath(path);
		}
		String file = fdlg.open();
		if (file != null) {
			xmlPage.xmlFile = new File(file);
			try {
				// Keeps any evaluation block from the raw attribute around the new path; on
				// failure the plain absolute path is used, and setText fires the path listener,
				// which re-resolves xmlFile.
				xmlPathText.setText(MdAttributeNativeEvaluator.preserveNatuveEvaluationBlock(
						xmlPage.wizard.getFile(), MdAttributeReader
								.readAttribute("xmlPath", xmlPage.wizard.getFile()), //$NON-NLS-1$
						xmlPage.xmlFile.getAbsolutePath()));
			} catch (Exception ex) {
				xmlPathText.setText(xmlPage.xmlFile.getAbsolutePath());
			}
		}
		// Refreshes buttons and the error message after the dialog, also when it was cancelled.
		xmlPage.wizard.getContainer().updateButtons();
		xmlPage.updateErrorMessage();
	}
}
