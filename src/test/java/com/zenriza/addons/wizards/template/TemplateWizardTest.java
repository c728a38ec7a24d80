/*
 * Drives TemplateWizard on the PetService node of a fresh copy of the sample rest.md, in a dialog
 * that is created but never opened. Before any test, the item provider factories listed in
 * plugin.xml are registered with EMF.Edit's descriptor registry. open() builds the dialog and
 * makes the first page read the template, click() checks tree items the way a user's click reports
 * it, and finish() moves to the diff page and finishes. Tests then compare the service's nodes, or
 * the tree left by the filter.
 */
package com.zenriza.addons.wizards.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.md.MdNode;
import com.stambia.md.util.StbMdResourceImpl;
import com.zenriza.jdbc.wizard.Screens;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** O2: the REST template wizard on the sample service, from the template's check boxes to Finish. */
public class TemplateWizardTest {

	@TempDir
	Path dir;
	private WizardDialog dialog;
	private TemplateWizard.TemplatePage page;

	/**
	 * The item provider factories of plugin.xml's itemProviderAdapterFactories extension, keyed as EMF.Edit's
	 * registry reader keys them in the running designer (its reader needs the emf.edit bundle started, which
	 * the tests' class path framework does not do).
	 */
	@BeforeAll
	public static void itemProviders() throws Exception {
		Display.getDefault();
		// Reads plugin.xml from the working directory and takes every factory element in it,
		// wherever it sits.
		NodeList factories = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
				.getElementsByTagName("factory");
		for (int i = 0; i < factories.getLength(); i++) {
			Element f = (Element) factories.item(i);
			Class<?> type = Class.forName(f.getAttribute("class"));
			// supportedTypes is a blank-separated list; each type becomes its own key, a list of
			// the factory's uri and that type.
			for (String supported : f.getAttribute("supportedTypes").split("\\s+")) {
				((ComposedAdapterFactory.Descriptor.Registry.Impl) ComposedAdapterFactory.Descriptor.Registry.INSTANCE).put(
						Arrays.asList(f.getAttribute("uri"), supported),
						(ComposedAdapterFactory.Descriptor) () -> (AdapterFactory) newInstance(type));
			}
		}
	}

	/**
	 * The descriptor's lambda cannot throw checked exceptions, so a missing or unusable
	 * no-argument constructor surfaces as IllegalStateException when EMF asks for the factory.
	 */
	private static Object newInstance(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterEach
	public void close() {
		dialog.close();
	}

	/** The wizard on the service of a copy of rest.md, its template shown. */
	private MdNode open() throws Exception {
		// The first test saves into this copy, so the sample itself stays as it was.
		Files.copy(Path.of("stubs/samples/rest.md"), dir.resolve("rest.md"));
		MdNode service = StbMdResourceImpl.open(URI.createFileURI(dir.resolve("rest.md").toString())).getDocumentRoot().getNode()
				.getNodeByName("com.stambia.http.rest", "PetService");
		TemplateWizard w = new TemplateWizard();
		w.setNode(service);
		dialog = new WizardDialog(new Shell(Display.getDefault()), w);
		dialog.create();
		dialog.getShell().notifyListeners(SWT.Activate, new Event()); // the template is read when the dialog first shows
		page = (TemplateWizard.TemplatePage) dialog.getCurrentPage();
		return service;
	}

	/** Clicks the check box of the template node at that path of names. */
	private void click(boolean checked, String... path) {
		// A TreeViewer creates child items lazily, so expanding first makes every item exist
		// before the path is walked.
		page.viewer.expandAll();
		TreeItem item = null;
		for (String name : path) {
			TreeItem[] items = item == null ? page.viewer.getTree().getItems() : item.getItems();
			// Names are matched exactly from the top level down; the first match wins, and a
			// missing name ends the test with NoSuchElementException.
			item = Arrays.stream(items).filter(i -> i.getText().equals(name)).findFirst().get();
		}
		// setChecked alone sends no event, so a Selection event carrying the item and detail CHECK
		// is sent as SWT does for a user's click, letting the page's check handling run.
		item.setChecked(checked);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		page.viewer.getTree().notifyListeners(SWT.Selection, e);
	}

	/** Next (the diff of the checked part), then Finish with the diff as shown. */
	private void finish() {
		// canFinish and performFinish are called on the wizard directly, so the dialog is left
		// open for close().
		dialog.showPage(page.getNextPage());
		assertTrue(dialog.getCurrentPage().getWizard().canFinish());
		assertTrue(dialog.getCurrentPage().getWizard().performFinish());
	}

	@Test
	public void checkedPathIsMergedIntoTheServiceWhichKeepsWhatItHad() throws Exception {
		MdNode service = open();
		assertEquals(Arrays.asList("pets", "petById"), Arrays.stream(page.viewer.getTree().getItems()).map(TreeItem::getText).toList());
		click(true, "pets");
		finish();
		service.eResource().save(null);
		MdNode saved = StbMdResourceImpl.open(URI.createFileURI(dir.resolve("rest.md").toString())).getDocumentRoot().getNode()
				.getNodeByName("com.stambia.http.rest", "PetService");
		// health and listPets' description were in the service already and survive the merge,
		// while petById, left unchecked, is not added.
		assertEquals("""
				PetService (Pet store API template)
				  health
				    getHealth
				  pets
				    listPets (existing description)
				      parameters
				        limit
				      responses
				        ok
				          json
				    createPet
				      body
				        json
				      responses
				        created
				""", Screens.dump(saved, n -> n.getName() + (n.getAttributeValueByShortCode("description") == null ? ""
				: " (" + n.getAttributeValueByShortCode("description") + ")")));
	}

	@Test
	public void aCheckedNodeTakesItsAncestorsAndWholeContentUncheckedChildrenIncluded() throws Exception {
		MdNode service = open();
		// Checking getPet alone brings its parent petById, as the third assertion shows.
		click(true, "petById", "getPet");
		click(true, "pets");
		click(false, "pets", "createPet"); // its checked path brings it all the same
		finish();
		assertEquals("health,pets,petById", String.join(",", service.getNode().stream().map(MdNode::getName).toList()));
		assertEquals("listPets,createPet", String.join(",", service.getNode().get(1).getNode().stream().map(MdNode::getName).toList()));
		assertEquals("getPet", service.getNode().get(2).getNode().get(0).getName());
	}

	@Test
	public void filterKeepsTheNodesWhosePathOrContentMatches() throws Exception {
		open();
		Text filter = Screens.find(page.getControl(), Text.class, null);
		// Create matches createPet whatever its case; pets stays as its ancestor, while listPets
		// and petById drop out.
		filter.setText("Create");
		// The filter is applied when the field gets a Traverse event, which is sent here by hand.
		filter.notifyListeners(SWT.Traverse, new Event());
		page.viewer.expandAll();
		TreeItem[] top = page.viewer.getTree().getItems();
		assertEquals(1, top.length);
		assertEquals("pets", top[0].getText());
		assertEquals(Arrays.asList("createPet"), Arrays.stream(top[0].getItems()).map(TreeItem::getText).toList());
		// Lowercase and ending in a slash, this matches the path petById/getPet, so both petById
		// and its child getPet remain.
		filter.setText("petbyid/");
		filter.notifyListeners(SWT.Traverse, new Event());
		page.viewer.expandAll();
		assertEquals("petById", page.viewer.getTree().getItems()[0].getText());
		assertEquals("getPet", page.viewer.getTree().getItems()[0].getItems()[0].getText());
		filter.setText("pet("); // an open parenthesis is matched as itself
		filter.notifyListeners(SWT.Traverse, new Event());
		assertEquals(0, page.viewer.getTree().getItems().length);
	}
}
