/*
 * Drives SchemaWizard on a new schema node placed under a sample's server, through the pages of a
 * Screens.Dialog, and reads its composite, compositeDataStore and conn fields directly. The path
 * to the tables page is always the same: pick the schema in the first page's second combo, go
 * next, refresh the list, switch to All types and refresh again. Finish on that page starts a
 * reverse job, so tests wait for jobs before they look at the schema node.
 */
package com.zenriza.jdbc.wizard;

import static com.zenriza.jdbc.wizard.Screens.all;
import static com.zenriza.jdbc.wizard.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.custom.Util;
import com.stambia.md.util.MdFactoryHelper;

/** D5: the new schema wizard; Finish on its tables page runs the reverse job. */
class SchemaWizardTest {

	@AfterAll
	static void close() throws Exception {
		Screens.close();
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void finishOnTheTablesPageReversesTheCheckedTables(String sample) throws Exception {
		MdNode server = (MdNode) Screens.open(sample).evaluateMdNode("//server");
		MdNode schema = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema");
		// The new schema goes into the server's child nodes at position 1, through a command on
		// the active transaction.
		Util.commandOnActiveTransaction(server, MdPackage.eINSTANCE.getMdNode_Node(), schema, 1);
		SchemaWizard wizard = new SchemaWizard();
		wizard.setNode(schema);
		wizard.setCreation(true);
		Screens.Dialog dialog = new Screens.Dialog(wizard);
		// The MariaDB sample's tables are in its demo database, the PostgreSQL ones in schema
		// sales.
		all(wizard.composite, Combo.class, new ArrayList<>()).get(1).setText(sample.equals("mariadb") ? "demo" : "sales");
		dialog.next();
		// The list is filled once, then again after All types, so it shows the tables of every
		// type before orders is checked.
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Screens.click(find(wizard.compositeDataStore, Button.class, "All types"), SWT.Selection);
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Screens.check(find(wizard.compositeDataStore, Tree.class, null), "orders", true);
		dialog.finish();
		Screens.awaitJobs();

		// the reverse itself is JdbcReverseTest's
		assertTrue(schema.evaluateMdBoolean("exists(datastore[@name='orders'])"));
	}

	/** The wizard on a new schema of the PostgreSQL server, on its first page. */
	private static Screens.Dialog open(SchemaWizard wizard) throws Exception {
		MdNode server = (MdNode) Screens.open("postgresql").evaluateMdNode("//server");
		MdNode schema = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema");
		// Same placement as in the parameterized test, here always under the PostgreSQL server.
		Util.commandOnActiveTransaction(server, MdPackage.eINSTANCE.getMdNode_Node(), schema, 1);
		wizard.setNode(schema);
		wizard.setCreation(true);
		return new Screens.Dialog(wizard);
	}

	/** The wizard on the tables page of schema sales, every type listed. */
	private static Screens.Dialog tables(SchemaWizard wizard) throws Exception {
		Screens.Dialog dialog = open(wizard);
		all(wizard.composite, Combo.class, new ArrayList<>()).get(1).setText("sales");
		dialog.next();
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Screens.click(find(wizard.compositeDataStore, Button.class, "All types"), SWT.Selection);
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		return dialog;
	}

	/** Finish on the first page, the connection opened there to load the schemas, closes it. */
	@Test
	void finishOnTheFirstPageClosesTheConnection() throws Exception {
		SchemaWizard wizard = new SchemaWizard();
		Screens.Dialog dialog = open(wizard);
		// Load schemas opens wizard.conn; Finish from this first page must close it, though the
		// tables page is never reached.
		Screens.click(find(wizard.composite, Button.class, "Load schemas"), SWT.MouseUp);
		assertFalse(wizard.conn.isClosed());
		dialog.finish();
		assertTrue(wizard.conn.isClosed());
	}

	/** Select all, then the list refreshed: every table stays checked. */
	@Test
	void selectAllStaysThroughARefresh() throws Exception {
		SchemaWizard wizard = new SchemaWizard();
		tables(wizard);
		// The tree is refreshed right after Select all; the checks must survive it, not only be
		// set on the items that were there.
		Screens.click(find(wizard.compositeDataStore, Button.class, "Select all"), SWT.MouseUp);
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Tree tree = find(wizard.compositeDataStore, Tree.class, null);
		// More than one item, so the empty list of unchecked names below cannot pass on a single
		// table.
		assertTrue(tree.getItemCount() > 1);
		assertEquals(List.of(), Stream.of(tree.getItems()).filter(i -> !i.getChecked()).map(TreeItem::getText).toList());
	}

	/** The foreign key option turned off as the keyboard does: the table comes without foreign key. */
	@Test
	void foreignKeyOptionOffFromTheKeyboard() throws Exception {
		SchemaWizard wizard = new SchemaWizard();
		Screens.Dialog dialog = tables(wizard);
		// Only a Selection event is sent, with no MouseUp, so the option must follow Selection
		// alone.
		Screens.click(find(wizard.compositeDataStore, Button.class, "Reverse foreign keys"), SWT.Selection);
		Screens.check(find(wizard.compositeDataStore, Tree.class, null), "orders", true);
		dialog.finish();
		Screens.awaitJobs();
		// The wizard's node is the new schema; only the checked table is reversed into it.
		assertEquals("orders", wizard.getNode().evaluate("string-join(datastore/@name, ' ')"));
		assertFalse(wizard.getNode().evaluateMdBoolean("exists(datastore/fk)"));
	}
}
