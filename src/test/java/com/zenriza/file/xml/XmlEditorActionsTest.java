/*
 * Runs the XML and XSD editor actions on the sample XML metadata and checks which editor opened on
 * which file. open() loads the sample, starts Screens and runs the action through Screens.dialogs,
 * expecting no dialog and exactly one editor. The Screens session is closed once, after all tests.
 * The test of a missing file answers the action's question from a repeating timer that clicks the
 * button labelled XmlEditorAction_0 wherever it appears.
 */
package com.zenriza.file.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.stambia.designer.standin.MetadataFile;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.IExecute;
import com.zenriza.addons.Messages;
import com.zenriza.jdbc.wizard.Screens;

/** E1 and E2 on stubs/samples/xml.md: the node's XML and XSD files opened in their editors. */
class XmlEditorActionsTest {

	/**
	 * Made absolute so they compare equal with the files the editor inputs resolve to.
	 */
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
		// The input also adapts to IXsdProvider, which names the same schema.
		assertEquals(XSD, ((IXsdProvider) input.getAdapter(IXsdProvider.class)).getXsdFile().getAbsoluteFile());
	}

	@Test
	void xmlEditorCreatesAMissingFileOfABareName() throws Exception {
		// A bare name resolves against the working directory, where the action is expected to
		// create the file.
		File created = new File("new-orders.xml").getAbsoluteFile();
		MdPackage.eINSTANCE.getNsURI(); // registers the *.md resource factory
		MdNode node = new MetadataFile("stubs/samples/xml.md").getRoot();
		node.setAttribute("xmlPath", "new-orders.xml", false);
		Screens.start();
		List<Object[]> editors = Screens.editors();
		Display display = Display.getDefault();
		List<Shell> before = List.of(display.getShells());
		List<String> others = new ArrayList<>();
		// Reschedules itself every 100 ms until cancelled, so it answers the question whenever it
		// shows; shells open before the test are left alone.
		Runnable answer = new Runnable() {
			@Override
			public void run() { // Create to the question; any other dialog is noted and closed
				for (Shell s : display.getShells()) {
					Button create = Screens.find(s, Button.class, Messages.XmlEditorAction_0);
					if (create != null) {
						Screens.click(create, SWT.Selection);
					} else if (!before.contains(s) && s.isVisible()) {
						others.add(s.getText());
						s.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answer);
		try {
			// run returns only once the question has been answered, which the timer does.
			new XmlEditorAction().run(node, null, Map.of());
			assertEquals(List.of(), others);
			assertEquals(created, new File(((XmlEditorInput) editors.get(0)[0]).getURI()));
			assertTrue(created.isFile());
		} finally {
			// A negative delay cancels the pending run, so the timer stops rescheduling itself.
			display.timerExec(-1, answer);
			// Removes the file so that a later run finds it missing again.
			created.delete();
		}
	}

	@Test
	void xsdEditorOpensTheXsd() throws Exception {
		Object[] editor = open(new XsdEditorAction()).get(0);
		assertEquals("org.eclipse.wst.xsd.ui.internal.editor.InternalXSDMultiPageEditor", editor[1]);
		assertEquals(XSD, new File(((FileStoreEditorInput) editor[0]).getURI()));
	}
}
