/*
 * Drives the new server wizard against the postgresql and mariadb sample databases, using Screens
 * to open a sample, start the workbench services, fill and click controls and press Next and
 * Finish. connected adds the server under the product and leaves the dialog on a successful
 * Connect, and each test goes on from there. The workbench and console plug-in that Screens puts
 * into static fields stay set across the tests until close clears them after the last one.
 */
package com.zenriza.jdbc.wizard;

import static com.zenriza.jdbc.wizard.Screens.all;
import static com.zenriza.jdbc.wizard.Screens.check;
import static com.zenriza.jdbc.wizard.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.Util;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.jdbc.TestDatabases;

/** D1, D4, D6: the new server wizard, from Connect on its first page to Finish. */
class ServerWizardTest {

	/**
	 * Runs once after every test of the class, so the statics set by Screens.open are shared by
	 * all the tests here and cleared only for the test classes that follow.
	 */
	@AfterAll
	static void close() throws Exception {
		Screens.close();
	}

	/** A new server under the sample's product, its wizard open on the connection page, connected. */
	static Screens.Dialog connected(MdNode product, String sample, ServerWizard wizard) throws Exception {
		// The url comes from the sample's existing server node, so the new server connects to the
		// same database as the sample.
		String url = ((MdNode) product.evaluateMdNode("//server")).getAttributeValueByShortCode("url");
		MdNode server = MdFactoryHelper.createMdNode("com.stambia.rdbms.server");
		// The node is put under the product through the active transaction before the wizard is
		// given it.
		Util.commandOnActiveTransaction(product, MdPackage.eINSTANCE.getMdNode_Node(), server, 1);
		wizard.setNode(server);
		wizard.setCreation(true);
		Screens.Dialog dialog = new Screens.Dialog(wizard);
		Control page = wizard.getServerPage().getControl();
		// The fields are found by type in tree order, so the indexes below follow the page's
		// layout: texts 0 to 2 take name, user and password, combos 0 to 2 the sample name, the
		// driver class and the url.
		List<Text> texts = all(page, Text.class, new ArrayList<>());
		List<CCombo> combos = all(page, CCombo.class, new ArrayList<>());
		texts.get(0).setText("new_" + sample);
		combos.get(0).setText(sample);
		// Any sample other than mariadb gets the PostgreSQL driver class.
		combos.get(1).setText(sample.equals("mariadb") ? "org.mariadb.jdbc.Driver" : "org.postgresql.Driver");
		combos.get(2).setText(url);
		texts.get(1).setText(TestDatabases.USER);
		texts.get(2).setText(TestDatabases.PASSWORD);
		// With every field filled the page is still incomplete, so completion has to come from the
		// Connect below.
		assertFalse(wizard.getServerPage().isPageComplete());
		Screens.click(find(page, Button.class, "Connect"), SWT.Selection);
		// The page's error message is the assertion message, so a failed connection shows why.
		assertTrue(wizard.getServerPage().isPageComplete(), wizard.getServerPage().getErrorMessage());
		return dialog;
	}

	/** Schema chosen, both tables listed, the diff of both shown, one unchecked: only the other is merged. */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void newServerMergesTheCheckedTables(String sample) throws Exception {
		MdNode product = Screens.open(sample);
		ServerWizard wizard = new ServerWizard();
		Screens.Dialog dialog = connected(product, sample, wizard);
		dialog.next();
		// Combo 1 of the second page takes the schema: demo in MariaDB, sales in PostgreSQL.
		all(wizard.composite, Combo.class, new ArrayList<>()).get(1).setText(sample.equals("mariadb") ? "demo" : "sales");
		dialog.next();
		Screens.click(find(wizard.compositeDataStore, Button.class, "All types"), SWT.Selection);
		// The tables are listed again after All types is clicked, before the tree is searched for
		// them.
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Tree tables = find(wizard.compositeDataStore, Tree.class, null);
		// check sends a Selection event with detail CHECK, so the page's listeners see the boxes
		// as clicked.
		check(tables, "customer", true);
		check(tables, "orders", true);
		dialog.next();
		Tree diff = find(wizard.selectivePage.getControl(), Tree.class, null);
		// One top item per checked table; unchecking the orders one leaves only customer to merge.
		assertEquals(2, diff.getItemCount());
		check(diff, "orders [datastore] (new)", false);
		dialog.finish();

		MdNode server = wizard.getNode();
		assertEquals("new_" + sample, server.getName());
		assertEquals(TestDatabases.USER, server.getAttributeValueByShortCode("user"));
		// Only customer is merged, with its two columns id and name, as the string-joins show.
		assertEquals("customer", server.evaluate("string-join(schema/datastore/@name, ' ')"));
		assertEquals("id name", server.evaluate("string-join(schema/datastore/column/@name, ' ')"));
	}

	/** Finish on the connection page keeps the server and drops the schema the wizard made. */
	@Test
	void finishOnTheConnectionPageKeepsTheServerOnly() throws Exception {
		String sample = "postgresql";
		MdNode product = Screens.open(sample);
		ServerWizard wizard = new ServerWizard();
		Screens.Dialog dialog = connected(product, sample, wizard);
		// After Connect the server already holds one child, the schema the wizard made.
		assertEquals(1, wizard.getNode().getNode().size());
		dialog.finish();
		assertEquals("new_" + sample, wizard.getNode().getName());
		// Finish right after Connect leaves the server without children but keeps its name and
		// url.
		assertTrue(wizard.getNode().getNode().isEmpty());
		assertTrue(wizard.getNode().getAttributeValueByShortCode("url").startsWith("jdbc:" + sample));
	}
}
