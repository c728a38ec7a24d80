/*
 * Opens the XML wizard in a dialog on a node loaded from a small .md written for the test, picks
 * the second schema root on the root page, shows the selective page, checks every diff entry and
 * presses Finish. The node starts with a namespace urn:old and a root b holding an element named
 * gone that the schema lacks. The assertions then read the merged node through XPath.
 * FinishingDialog is there to reach WizardDialog's protected finishPressed.
 */
package com.zenriza.addons.xml.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.md.MdNode;
import com.stambia.md.util.StbMdResourceImpl;
import com.zenriza.addons.xml.XmlTrees;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** X5: the selective page shows the diff of the reversed tree; Finish merges the checked entries into the node. */
class XmlWizardSelectivePageTest {

	/** The dialog's Finish button. */
	static class FinishingDialog extends WizardDialog {
		FinishingDialog(Shell shell, XmlWizard wizard) {
			super(shell, wizard);
			// Without this, open() would stay in the event loop until the dialog closed and the
			// test could not drive it.
			setBlockOnOpen(false);
		}

		void finish() {
			finishPressed();
		}
	}

	@Test
	void finishMergesTheCheckedDiffIntoTheNode() throws Exception {
		String md = XmlTrees.write("t.md", """
				<?xml version="1.0" encoding="UTF-8"?>
				<md:DocumentRoot xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:md="http://www.stambia.com/md">
				  <node xsi:type="md:MdRootNode" name="t" defType="com.stambia.xml.xsd" id="x1">
				    <node name="urn:old" defType="com.stambia.xml.namespace" id="n1"><attribute defType="com.stambia.xml.namespace.prefix" value="o"/></node>
				    <node name="b" defType="com.stambia.xml.root" id="r1">
				      <node defType="com.stambia.xml.sequence" id="s1"><node name="gone" defType="com.stambia.xml.element" id="e1"/></node>
				    </node>
				  </node>
				</md:DocumentRoot>
				""");
		MdNode node = StbMdResourceImpl.open(URI.createFileURI(md)).getDocumentRoot().getNode();
		// Points the node at the two-root schema; the last assertion checks that Finish leaves
		// this path as it was.
		node.setAttribute("xsdPath", XmlTrees.fixture("two-roots.xsd"), false);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		XmlWizard wizard = new XmlWizard();
		wizard.setNode(node);
		FinishingDialog dialog = new FinishingDialog(shell, wizard);
		dialog.open();
		try {
			dialog.showPage(wizard.xsdRootPage);
			// Index 1 is b; selecting from code fires no SWT event, so the next line sends
			// Selection by hand for the wizard to react to.
			wizard.rootElements.select(1);
			wizard.rootElements.notifyListeners(SWT.Selection, new Event());
			dialog.showPage(wizard.selectivePage);
			assertTrue(wizard.canFinish());
			// Checks every entry so the merge applies deletions and additions alike.
			wizard.diffNodeUI.getViewerHelper().setAllChecked(true);
			dialog.finish();
			// "gone" is deleted, namespaces are never deleted, the rest is added
			assertEquals("urn:old urn:t http://www.w3.org/2001/XMLSchema", node.evaluate("string-join(namespace/@name, ' ')"));
			assertEquals("x y a z", node.evaluate("string-join(root[@name='b']//element/@name, ' ')"));
			assertEquals(XmlTrees.fixture("two-roots.xsd"), node.getAttributeValueByShortCode("xsdPath"));
		} finally {
			shell.dispose();
		}
	}
}
