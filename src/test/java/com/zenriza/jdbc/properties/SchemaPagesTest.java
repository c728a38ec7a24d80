/*
 * Hosts each schema property page in a PreferenceDialog, with the page's element adapting to the
 * schema node as the designer does, then drives its widgets through the Screens helpers. The
 * dialog is created but never opened, so no event loop blocks the test; OK is pressed by calling
 * ok, and Screens.flush or awaitJobs are called before the assertions to let UI events or reverse
 * jobs finish.
 */
package com.zenriza.jdbc.properties;

import static com.zenriza.jdbc.wizard.Screens.all;
import static com.zenriza.jdbc.wizard.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.PropertyPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.stambia.md.MdNode;
import com.zenriza.jdbc.composite.SchemaDatastoreReverserComposite;
import com.zenriza.jdbc.wizard.Screens;

/** D5 and D13: the schema's property pages, in a properties dialog as the designer opens them. */
class SchemaPagesTest {

	@AfterAll
	static void close() throws Exception {
		Screens.close();
	}

	/** The page in a properties dialog on the node; OK is pressed by {@link #ok}. */
	private static class Dialog extends PreferenceDialog {
		/**
		 * The element returns the node for any adapter class the node is an instance of, and null
		 * for any other; create builds the shell and the page's controls without opening the
		 * dialog.
		 */
		Dialog(PropertyPage page, MdNode node) {
			super(new Shell(Display.getDefault()), new PreferenceManager());
			page.setElement(new IAdaptable() {
				@Override
				public <T> T getAdapter(Class<T> adapter) {
					return adapter.isInstance(node) ? adapter.cast(node) : null;
				}
			});
			getPreferenceManager().addToRoot(new PreferenceNode("page", page));
			create();
		}

		/**
		 * okPressed is protected in PreferenceDialog; this gives the tests a way to press OK
		 * without a button click.
		 */
		void ok() {
			okPressed();
		}
	}

	/** D5: OK reverses the checked table and keeps the name filter. */
	@Test
	void reversePageReversesAndKeepsTheFilter() throws Exception {
		MdNode schema = (MdNode) Screens.open("postgresql").evaluateMdNode("//schema");
		SchemaPropertiesPage page = new SchemaPropertiesPage();
		Dialog dialog = new Dialog(page, schema);
		// The first Text of the page is taken as the name filter.
		Text filter = find(page.getControl(), Text.class, null);
		filter.setText("cust%");
		// Fills the tree of tables before a table is checked; until then no item is there to
		// check.
		find(page.getControl(), SchemaDatastoreReverserComposite.class, null).getReverseProvider().refreshElements(1, false);
		Screens.check(find(page.getControl(), Tree.class, null), "customer", true);
		dialog.ok();
		// The reverse started by OK runs as a job, so the assertions wait for it.
		Screens.awaitJobs();
		assertEquals("cust%", schema.getAttributeValueByShortCode("dataStoreFilter"));
		assertTrue(schema.evaluateMdBoolean("exists(datastore[@name='customer']/column)")); // the reverse itself is JdbcReverseTest's
	}

	/** D13: the schema combo from the database; "..." makes a sibling schema that becomes the work schema. */
	@Test
	void schemaPageLoadsSchemasAndCreatesTheWorkSchema() throws Exception {
		MdNode schema = (MdNode) Screens.open("postgresql").evaluateMdNode("//schema");
		SchemaProperties1Page page = new SchemaProperties1Page();
		new Dialog(page, schema);
		// Load schemas reacts to MouseUp; flush then handles the pending UI events, so the combo
		// is filled before it is read.
		Screens.click(find(page.getControl(), Button.class, "Load schemas"), SWT.MouseUp);
		Screens.flush();
		// The second combo of the page is the one listing the database's schemas.
		Combo schemas = all(page.getControl(), Combo.class, new ArrayList<>()).get(1);
		assertTrue(List.of(schemas.getItems()).containsAll(List.of("public", "sales")), List.of(schemas.getItems()).toString());
		// The "..." button opens a nested dialog, and the click returns only once it is closed;
		// this timer picks public in that dialog's second combo and presses OK.
		Display.getDefault().timerExec(500, () -> {
			Shell nested = Display.getDefault().getActiveShell();
			all(nested, Combo.class, new ArrayList<>()).get(1).setText("public");
			Screens.click(find(nested, Button.class, "OK"), SWT.MouseUp);
		});
		Screens.click(all(page.getControl(), Button.class, new ArrayList<>()).stream().filter(b -> "...".equals(b.getText())).findFirst().get(), SWT.MouseUp);
		MdNode work = (MdNode) schema.getAttributeByShortCode("workSchema").getRef();
		assertEquals("public", work.getAttributeValueByShortCode("name"));
		// Same container as the page's schema, so the new work schema is its sibling.
		assertEquals(schema.eContainer(), work.eContainer());
	}
}
