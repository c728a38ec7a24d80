package com.zenriza.file.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.stambia.designer.standin.MetadataFile;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.IExecute;
import com.zenriza.jdbc.wizard.Screens;

/** E1 and E2 on stubs/samples/xml.md: the node's XML and XSD files opened in their editors. */
class XmlEditorActionsTest {

	private static final File XML = new File("stubs/samples/xml/orders.xml").getAbsoluteFile();
	private static final File XSD = new File("stubs/samples/xml/orders.xsd").getAbsoluteFile();

	@AfterAll
	static void close() throws Exception {
		Screens.close();
	}

	private static List<Object[]> open(IExecute action) throws Exception {
		MdPackage.eINSTANCE.getNsURI(); // registers the *.md resource factory
		MdNode node = new MetadataFile("stubs/samples/xml.md").getRoot();
		Screens.start();
		List<Object[]> editors = Screens.editors();
		assertEquals(List.of(), Screens.dialogs(() -> action.run(node, null, Map.of())));
		assertEquals(1, editors.size());
		return editors;
	}

	@Test
	void xmlEditorOpensTheXmlWithTheNodesXsd() throws Exception {
		Object[] editor = open(new XmlEditorAction()).get(0);
		assertEquals("com.zenriza.file.xml.editor.XMLEditor", editor[1]);
		XmlEditorInput input = (XmlEditorInput) editor[0];
		assertEquals(XML, new File(input.getURI()));
		assertEquals(XSD, input.getXsdFile().getAbsoluteFile());
	}

	@Test
	void xsdEditorOpensTheXsd() throws Exception {
		Object[] editor = open(new XsdEditorAction()).get(0);
		assertEquals("org.eclipse.wst.xsd.ui.internal.editor.InternalXSDMultiPageEditor", editor[1]);
		assertEquals(XSD, new File(((FileStoreEditorInput) editor[0]).getURI()));
	}
}
