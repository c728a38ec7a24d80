/*
 * Drives the file wizards and the editor actions on the sample metadata in SWT dialogs. open()
 * gives a wizard its node and creates its WizardDialog on the test's shell without opening it, so
 * pages can be shown and finished straight from code. The shell is disposed after each test. The
 * field page tests reach the FileFieldPropertiesComposite inside the second page's scrolled
 * control and press its buttons through Screens. They read private fields by reflection to check
 * the painted overlap. The editor tests run actions while Screens records the editors and dialogs
 * they open.
 */
package com.zenriza.file.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.stambia.designer.standin.MetadataFile;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.zenriza.addons.Messages;
import com.zenriza.file.TextEditorAction;
import com.zenriza.file.composite.FileFieldPropertiesComposite;
import com.zenriza.jdbc.wizard.Screens;
import com.zenriza.md.file.OpenWithSystemEditor;
import com.zenriza.md.ui.edit.custom.MdTableViewer;
import com.zenriza.md.ui.editor.ui.MdWizard;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs F5 to F9 on stubs/samples/file.md (run under xvfb-run). */
class FileWizardsTest {

	/**
	 * Made once for each test instance; close() disposes it, and with it any dialog built on it.
	 */
	private final Shell shell = new Shell(Display.getDefault());
	private final MdNode root;
	private WizardDialog dialog;

	FileWizardsTest() {
		MdPackage.eINSTANCE.getNsURI(); // registers the *.md resource factory
		root = new MetadataFile("stubs/samples/file.md").getRoot();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/**
	 * create() builds the pages' controls without entering the event loop, so the test keeps
	 * control; the dialog is kept in the field for showPage.
	 */
	private <W extends MdWizard> W open(W wizard, MdNode node) {
		wizard.setNode(node);
		dialog = new WizardDialog(shell, wizard);
		dialog.create();
		return wizard;
	}

	@Test
	void directoryWizardKeepsItsNewFileUnlessFinishedOnTheDirectoryPage() throws Exception {
		MdNode dir = (MdNode) root.evaluateMdNode("directory");
		DirectoryWizard wizard = open(new DirectoryWizard(), dir);
		// Opening the wizard already adds a third, new file to the directory; finishing on the
		// first page removes it again.
		assertEquals("3", dir.evaluate("count(file)"));
		wizard.performFinish();
		assertEquals("2", dir.evaluate("count(file)"));
		wizard = open(new DirectoryWizard(), dir);
		// On the file page a physical name is set, and Finish then keeps the new file as the
		// third.
		dialog.showPage(wizard.getPages()[1]);
		wizard.getFile().setAttribute("physicalName", "orders.txt", true);
		wizard.performFinish();
		assertEquals("orders.txt", dir.evaluate("file[3]/@physicalName"));
	}

	@Test
	void fileServerWizardAddsADirectory() throws Exception {
		open(new FileServerWizard(), root);
		// Opening alone adds a second directory holding one new file.
		assertEquals("2 1", root.evaluate("concat(count(directory), ' ', count(directory[2]/file))"));
	}

	private FileFieldPropertiesComposite fieldsPage(MdNode file) {
		FileWizard wizard = open(new FileWizard(), file);
		dialog.showPage(wizard.getPages()[1]);
		// The page's control is a ScrolledComposite whose content is the field composite.
		return (FileFieldPropertiesComposite) ((ScrolledComposite) wizard.getPages()[1].getControl()).getContent();
	}

	@Test
	void pastedColumnListsGiveTheFields() throws Exception {
		MdNode orders = (MdNode) root.evaluateMdNode("directory/file[@name='orders']");
		// Lists are separated by ';'; the empty size entries are worked out as gaps to the next
		// position, KIND 3 - 1 = 2 and CODE 8 - 3 = 5, while LABEL takes the 12 given.
		orders.setAttribute("nameHelper", "KIND;CODE;LABEL", false);
		orders.setAttribute("positionHelper", "1;3;8", false);
		orders.setAttribute("sizeHelper", ";;12", false);
		FileFieldPropertiesComposite composite = fieldsPage(orders);
		composite.setVisible(true); // reads the pasted lists back, as the Fields property page does
		Display display = Display.getDefault();
		Clipboard clipboard = new Clipboard(display);
		// X;Y;Z is what the helper dialog finds to paste; since the dialog is then cancelled, the
		// expected names stay KIND, CODE and LABEL.
		clipboard.setContents(new Object[] { "X;Y;Z" }, new Transfer[] { TextTransfer.getInstance() });
		List<Shell> before = List.of(display.getShells());
		// The click below opens the helper dialog and does not return until it closes, so this
		// timer finds the one new shell from inside that dialog's event loop and acts on it.
		display.timerExec(100, () -> { // a name column pasted in the helper dialog, then Cancel
			for (Shell s : display.getShells()) {
				if (!before.contains(s)) {
					Screens.find(s, Table.class, null).getColumn(0).notifyListeners(SWT.Selection, new Event());
					s.close();
				}
			}
		});
		Screens.click(Screens.find(composite, Button.class, Messages.FileFieldPropertiesComposite_23), SWT.Selection);
		clipboard.dispose();
		composite.reverseFile();
		assertEquals("KIND:1:2 CODE:3:5 LABEL:8:12",
				orders.evaluate("string-join(field/concat(@name, ':', @position, ':', @size), ' ')"));
	}

	@Test
	void fieldTableEditsShiftPositionalFields() throws Exception {
		MdNode orders = (MdNode) root.evaluateMdNode("directory/file[@name='orders']");
		FileFieldPropertiesComposite composite = fieldsPage(orders);
		composite.reverseFile();
		// tv is reached by reflection; its cell modifier applies an edit as the table would.
		Field field = FileFieldPropertiesComposite.class.getDeclaredField("tv");
		field.setAccessible(true);
		MdTableViewer tv = (MdTableViewer) field.get(composite);
		assertEquals("1:2 3:24", orders.evaluate("string-join(field/concat(@position, ':', @size), ' ')"));
		// F1 shrinks from 2 to 1 and, with shifting on, F2 moves from 3 to 2.
		tv.getCellModifier().modify(orders.evaluateMdNode("field[@name='F1']"), "size", "1");
		assertEquals("1 2", orders.evaluate("string-join(field/@position, ' ')"));
		Screens.click(Screens.find(composite, Button.class, "Add"), SWT.Selection);
		// Add places the new field right after the last: 2 + 24 = 26.
		assertEquals("26", orders.evaluate("field[3]/@position"));
		tv.setSelection(new StructuredSelection(orders.evaluateMdNode("field[1]")));
		Screens.click(Screens.find(composite, Button.class, "Delete"), SWT.Selection);
		assertEquals("F2 field3", orders.evaluate("string-join(field/@name, ' ')"));
		tv.getCellModifier().modify(orders.evaluateMdNode("field[2]"), "name", "QTY"); // a field without physical name
		assertEquals("F2 QTY", orders.evaluate("string-join(field/@name, ' ')"));
		// With shifting off, the position and size edits below leave the other field where it is,
		// so field 2 ends up covering the same columns as F2.
		Screens.find(composite, Button.class, "Shift the next positions when a size changes").setSelection(false);
		tv.getCellModifier().modify(orders.evaluateMdNode("field[2]"), "position", "2");
		tv.getCellModifier().modify(orders.evaluateMdNode("field[2]"), "size", "24");
		Screens.click(Screens.find(composite, Button.class, "Refresh"), SWT.MouseUp); // same columns: painted as overlap
		field = FileFieldPropertiesComposite.class.getDeclaredField("regioner");
		field.setAccessible(true);
		Object regioner = field.get(composite);
		field = regioner.getClass().getDeclaredField("overlapping");
		field.setAccessible(true);
		// Both fields span 24 columns from the same start, so the painted overlap is that whole
		// range.
		assertEquals("[offset: 2, length: 24]", String.valueOf(field.get(regioner)));
	}

	@Test
	void textEditorActionOpensTheFile() throws Exception {
		Screens.start();
		try {
			// editors() collects each opened editor as an input and editor id pair, read after the
			// action has run.
			List<Object[]> editors = Screens.editors();
			// dialogs() runs the action and returns the messages of any dialogs it showed; none
			// are expected.
			assertEquals(List.of(), Screens.dialogs(() -> new TextEditorAction().run(root.evaluateMdNode("directory/file[@name='customers']"), null, Map.of())));
			assertEquals("org.eclipse.ui.DefaultTextEditor", editors.get(0)[1]);
			assertEquals(new File("stubs/samples/file/customers.csv").getAbsoluteFile(), new File(((FileStoreEditorInput) editors.get(0)[0]).getURI()));
		} finally {
			Screens.close();
		}
	}

	@Test
	void systemEditorReportsAMissingFileWithItsPath() throws Exception {
		MdNode customers = (MdNode) root.evaluateMdNode("directory/file[@name='customers']");
		customers.setAttribute("physicalName", "missing.csv", false);
		// The message joins TextEditorAction_11 to the absolute path the physical name resolves to
		// in the sample's directory.
		assertEquals(List.of(Messages.TextEditorAction_11 + ": " + new File("stubs/samples/file/missing.csv").getAbsolutePath()),
				Screens.dialogs(() -> new OpenWithSystemEditor().run(customers, null, Map.of())));
	}
}
