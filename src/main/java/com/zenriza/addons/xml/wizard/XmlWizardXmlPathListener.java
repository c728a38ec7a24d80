/*
 * Copies the field text into the bean on every edit, re-resolves xmlFile through the controller,
 * then refreshes buttons and the error message.
 */
package com.zenriza.addons.xml.wizard;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

class XmlWizardXmlPathListener implements ModifyListener {
	private final Text xmlPathText;
	final XmlWizardXmlPage xmlPage;

	XmlWizardXmlPathListener(XmlWizardXmlPage page, Text text) {
		this.xmlPage = page;
		this.xmlPathText = text;
	}

	public void modifyText(ModifyEvent e) {
		xmlPage.wizard.getControler().getBean().setXmlPath(xmlPathText.getText());
		// Cleared first so a failed resolve leaves the page incomplete instead of keeping the
		// previous file.
		xmlPage.xmlFile = null;
		try {
			xmlPage.xmlFile = xmlPage.wizard.getControler().getXMLFile();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		xmlPage.wizard.getContainer().updateButtons();
		xmlPage.updateErrorMessage();
	}

}
