/*
 * Drives UDFCreationWizard in a JFace WizardDialog that is created but never opened, on a library
 * node of a fresh copy of the sample function files. Each test sets the wizard's text fields and
 * fires SWT.Selection on its buttons by hand. It then checks the first page's error message, the
 * Add button's state or canFinish, or, after performFinish and a save, the function nodes read
 * back from the file. Open resources are unloaded before each test and the dialog is closed after
 * it.
 */
package com.zenriza.addons.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.registry.RegistryService;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.stambia.md.util.StbMdResourceImpl;
import com.zenriza.addons.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O1: the function library wizard on the sample libraries, from its controls to Finish. */
public class UDFCreationWizardTest {

	@TempDir
	Path dir;
	/**
	 * Set only by open(), and close() calls it unconditionally, so every test must open a wizard.
	 */
	private WizardDialog dialog;

	@BeforeEach
	public void closeFiles() {
		// the registry reads the libraries of the files in memory and beside them (stubs/samples for earlier tests' files)
		StbMdResourceImpl.opened().forEach(r -> r.unload());
	}

	@AfterEach
	public void close() {
		dialog.close();
	}

	@BeforeAll
	public static void services() throws Exception {
		// The OSGi platform comes first, then the display, then a RegistryService registered with
		// E4InjectorHelper under IRegistryService, all before any wizard is built.
		Platform4Tests.start();
		Display.getDefault();
		E4InjectorHelper.register(IRegistryService.class, new RegistryService());
	}

	/** The library of that name in a copy of functions.md (functions-shared.md beside it). */
	private MdNode library(String name) throws Exception {
		// Files.copy without REPLACE_EXISTING throws if the file is already there, so library()
		// can run only once per test directory.
		for (String f : List.of("functions.md", "functions-shared.md")) {
			Files.copy(Path.of("stubs/samples", f), dir.resolve(f));
		}
		StbMdResourceImpl r = StbMdResourceImpl.open(URI.createFileURI(dir.resolve("functions.md").toString()));
		return r.getDocumentRoot().getNode().getNodeByName("com.stambia.function.library", name);
	}

	private UDFCreationWizard open(MdNode library) {
		UDFCreationWizard w = new UDFCreationWizard();
		// The node is set before create(), which builds the shell and the first page's controls
		// that the tests drive while the dialog stays unshown.
		w.setNode(library);
		dialog = new WizardDialog(new Shell(Display.getDefault()), w);
		dialog.create();
		return w;
	}

	private static String error(UDFCreationWizard w) {
		return ((WizardPage) w.getPages()[0]).getErrorMessage();
	}

	/** Functions with their parameters, one a line. */
	private static String functions(MdNode library) {
		StringBuilder sb = new StringBuilder();
		for (MdNode f : library.getNode()) {
			sb.append(f.getName()).append('(');
			for (MdNode p : f.getNode()) {
				// Each parameter is written as position:name followed by a space, so pad with $s
				// and $n prints as pad(1:s 2:n ).
				sb.append(p.getPosition()).append(':').append(p.getName()).append(' ');
			}
			sb.append(")\n");
		}
		return sb.toString();
	}

	@Test
	public void signaturesAddedAndRemovedBecomeFunctionAndParameterNodes() throws Exception {
		MdNode strings = library("strings");
		UDFCreationWizard w = open(strings);
		assertEquals(List.of("capitalize($text)", "pad($text,$size)"), w.signatures);
		// remove pad (it comes back in the text box), change it and add it again; remove capitalize; add trim
		w.viewer.setSelection(new StructuredSelection("pad($text,$size)"));
		w.del.notifyListeners(SWT.Selection, new Event());
		assertEquals("pad($text,$size)", w.signatureText.getText());
		// The blank after the comma does not reach the saved nodes: the file shows pad with
		// parameters s and n at positions 1 and 2.
		w.signatureText.setText("pad($s, $n)");
		w.add.notifyListeners(SWT.Selection, new Event());
		w.viewer.setSelection(new StructuredSelection("capitalize($text)"));
		w.del.notifyListeners(SWT.Selection, new Event());
		w.signatureText.setText("trim($text)");
		w.add.notifyListeners(SWT.Selection, new Event());
		// Leading and trailing blanks are dropped, so the saved prefix is txt.
		w.prefix.setText(" txt ");
		assertTrue(w.performFinish());
		// Saves into the copy in dir, and the check reopens that file, so it sees what reached the
		// disk.
		strings.eResource().save(null);

		MdNode saved = StbMdResourceImpl.open(URI.createFileURI(dir.resolve("functions.md").toString())).getDocumentRoot()
				.getNode().getNodeByName("com.stambia.function.library", "strings");
		assertEquals("pad(1:s 2:n )\ntrim(1:text )\n", functions(saved));
		assertEquals("txt", saved.getAttributeValueByShortCode("prefix"));
		// The first function, pad, still holds its implementation after being deleted and added
		// again with other parameter names.
		assertEquals("rpad($text, $size, ' ')", saved.getNode().get(0).getAttributeValueByShortCode("implementation"));
		assertEquals(1, saved.getAttribute().stream().filter(a -> a.getDefType().endsWith(".prefix")).count());
	}

	@Test
	public void signatureNeedsItsSyntaxAndANewNameOrParameterCount() throws Exception {
		UDFCreationWizard w = open(library("strings"));
		w.prefix.setText("txt");
		assertFalse(w.add.getEnabled(), "a blank signature cannot be added");
		w.signatureText.setText("pad($a)");
		assertNull(error(w));
		assertTrue(w.add.getEnabled());
		// This has the same name as pad($text,$size) and the same count of two parameters, so it
		// is refused, while pad($a) with one parameter passed above.
		w.signatureText.setText("pad($a, $b)");
		assertEquals(Messages.UDFCreationWizard_31, error(w));
		assertFalse(w.add.getEnabled(), "a duplicate cannot be added");
		w.signatureText.setText("pad(a)"); // a parameter without $
		assertFalse(w.add.getEnabled());
		w.signatureText.setText("2pad($a)");
		assertFalse(w.add.getEnabled());
		w.signatureText.setText("pad");
		// A signature without parentheses gets its own message, unlike the two cases above where
		// only Add is checked.
		assertEquals(Messages.UDFCreationWizard_20, error(w));
		assertFalse(w.add.getEnabled());
	}

	@Test
	public void prefixOfALibraryInAnotherFileIsRefused() throws Exception {
		UDFCreationWizard w = open(library("dates"));
		assertEquals(List.of("firstDayOfMonth($day)"), w.signatures);
		assertFalse(w.canFinish(), "the library has no prefix yet");
		// Per the test's name, cmn is the prefix of a library in another file, so it is refused
		// and Finish stays disabled.
		w.prefix.setText("cmn");
		assertEquals(Messages.UDFCreationWizard_12, error(w));
		assertFalse(w.canFinish());
		w.prefix.setText(" ");
		assertEquals(Messages.UDFCreationWizard_11, error(w));
		w.prefix.setText("str"); // the other library of the same file
		assertNull(error(w));
		assertTrue(w.canFinish());
	}
}
