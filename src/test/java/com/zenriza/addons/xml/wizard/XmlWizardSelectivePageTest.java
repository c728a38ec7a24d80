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
		node.setAttribute("xsdPath", XmlTrees.fixture("two-roots.xsd"), false);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		XmlWizard wizard = new XmlWizard();
		wizard.setNode(node);
		FinishingDialog dialog = new FinishingDialog(shell, wizard);
		dialog.open();
		try {
			dialog.showPage(wizard.xsdRootPage);
			wizard.rootElements.select(1);
			wizard.rootElements.notifyListeners(SWT.Selection, new Event());
			dialog.showPage(wizard.selectivePage);
			assertTrue(wizard.canFinish());
			wizard.diffNodeUI.getViewerHelper().setAllChecked(true);
			dialog.finish();
			// "gone" is deleted, namespaces are never deleted, the rest is added
			assertEquals("""
					xsd t prefixForElement=qualified prefixForAttribute=unqualified targetNamespace=urn:t
					  namespace urn:old prefix=o
					  root b
					    sequence minOccurs=1 maxOccurs=1
					      element x minOccurs=1 maxOccurs=1 type=long originalType=xs:long
					      element y minOccurs=0 maxOccurs=-1
					        choice minOccurs=1 maxOccurs=1
					          element a minOccurs=1 maxOccurs=1 type=string originalType=xs:string
					          element z isNillable=true minOccurs=1 maxOccurs=1 type=token originalType=ns:Code
					    documentation 1 text=The b
					    attribute v type=int originalType=xs:int use=required
					  namespace urn:t prefix=ns
					  namespace http://www.w3.org/2001/XMLSchema prefix=xs
					""", XmlTrees.dump(node));
			assertEquals(XmlTrees.fixture("two-roots.xsd"), node.getAttributeValueByShortCode("xsdPath"));
		} finally {
			shell.dispose();
		}
	}
}
