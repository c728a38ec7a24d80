package com.zenriza.addons.json.wizard;

import static com.zenriza.addons.json.JsonReverseTest.ORDER_TREE;
import static com.zenriza.addons.json.JsonReverseTest.dump;
import static com.zenriza.addons.json.JsonReverseTest.open;
import static com.zenriza.addons.json.JsonReverseTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.md.MdNode;
import com.zenriza.addons.Messages;
import com.zenriza.addons.udf.Platform4Tests;
import com.zenriza.jdbc.wizard.Screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2, J3 and J4: the JSON wizards, from the first page's buttons to Finish. */
public class JsonWizardTest {

	/** The wizard's dialog, with the Finish button's action at hand. */
	private static class Dialog extends WizardDialog {
		Dialog(JSonReverseWizard wizard) {
			super(new Shell(Display.getDefault()), wizard);
		}

		void finish() {
			finishPressed();
			assertEquals(OK, getReturnCode());
		}
	}

	private Dialog dialog;

	@BeforeAll
	public static void display() throws Exception {
		Display.getDefault(); // JFace wants the display before a wizard is made
		Platform4Tests.start(); // the bundle's component gives the schema row its IJsonSchemaConverter
	}

	private void openWizard(JSonReverseWizard wizard, MdNode node) {
		wizard.setNode(node);
		dialog = new Dialog(wizard);
		dialog.create();
	}

	/** Shows the diff page (as Next does), then finishes with the entries checked as shown. */
	private void next() {
		dialog.showPage(dialog.getCurrentPage().getNextPage());
		dialog.finish();
	}

	private static List<Button> buttons(Control c, String text) {
		return Screens.all(c, Button.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText())).toList();
	}

	/** The n-th button of the first page with that text. */
	private static Button button(JSonReverseWizard w, String text, int n) {
		return buttons(w.reverseComposite, text).get(n);
	}

	@Test
	public void reverseWizardReversesTheFileThenFinishMergesTheDiff(@TempDir Path dir) throws Exception {
		MdNode order = open(dir).getDocumentRoot().getNode().getNode().get(0);
		order.setAttribute("reverseFilePath", resource("order.json"), true);
		JSonReverseWizard w = new JSonReverseWizard();
		openWizard(w, order);
		// a root in a JSON folder shows the filePath row: its Browse button beside those of the two reverse rows
		assertEquals(3, buttons(w.reverseComposite, Messages.JSonReverseComposite_4).size());
		button(w, Messages.JSonReverseComposite_16, 0).notifyListeners(SWT.Selection, new Event());
		assertTrue(dialog.getCurrentPage().isPageComplete());
		next();
		assertEquals(ORDER_TREE, dump(order));
	}

	@Test
	public void schemaRowTurnsTheSchemaIntoTheNodeTree(@TempDir Path dir) throws Exception {
		MdNode order = open(dir).getDocumentRoot().getNode().getNode().get(0);
		order.setAttribute("reverseJsonSchemaFilePath", resource("order.schema.json"), true);
		JSonReverseWizard w = new JSonReverseWizard();
		openWizard(w, order);
		button(w, Messages.JSonReverseComposite_16, 1).notifyListeners(SWT.Selection, new Event());
		next();
		assertEquals(String.join("\n", "rootArray orders", "  object item #1", "    value id:number #1",
				"    array tags #2", "      value item:string #1", "    object buyer #3", "      value vip:boolean #1",
				""), dump(order));
	}

	@Test
	public void schemaWizardAddsAJsonRootAndReversesTheClipboardIntoIt(@TempDir Path dir) throws Exception {
		MdNode folder = open(dir).getDocumentRoot().getNode();
		JSonSchemaWizard w = new JSonSchemaWizard();
		openWizard(w, folder);
		MdNode created = w.getNode();
		created.setName("ids");
		new Clipboard(Display.getDefault()).setContents(new Object[] { "{\"id\":[1]}" },
				new Transfer[] { TextTransfer.getInstance() });
		button(w, Messages.JSonReverseComposite_19, 0).notifyListeners(SWT.MouseUp, new Event());
		// Finish straight from the first page merges everything, without a "nothing is checked" question
		List<String> asked = new ArrayList<String>();
		Display.getDefault().timerExec(3000, () -> {
			for (Shell s : Display.getDefault().getShells()) {
				if (Messages.JSonReverseWizard_4.equals(s.getText())) {
					asked.add(s.getText());
					s.close();
				}
			}
		});
		dialog.finish();
		assertEquals(List.of(), asked);
		assertSame(folder, created.eContainer());
		assertEquals("rootObject ids\n  array id #1\n    value item:number #1\n", dump(created));
	}
}
