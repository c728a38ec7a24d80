package com.zenriza.jdbc.wizard;

import static com.zenriza.jdbc.wizard.Screens.all;
import static com.zenriza.jdbc.wizard.Screens.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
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
		Util.commandOnActiveTransaction(server, MdPackage.eINSTANCE.getMdNode_Node(), schema, 1);
		SchemaWizard wizard = new SchemaWizard();
		wizard.setNode(schema);
		wizard.setCreation(true);
		Screens.Dialog dialog = new Screens.Dialog(wizard);
		all(wizard.composite, Combo.class, new ArrayList<>()).get(1).setText(sample.equals("mariadb") ? "demo" : "sales");
		dialog.next();
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Screens.click(find(wizard.compositeDataStore, Button.class, "All types"), SWT.Selection);
		wizard.compositeDataStore.getReverseProvider().refreshElements(1, false);
		Screens.check(find(wizard.compositeDataStore, Tree.class, null), "orders", true);
		dialog.finish();
		Screens.awaitJobs();

		// the reverse itself is JdbcReverseTest's
		assertTrue(schema.evaluateMdBoolean("exists(datastore[@name='orders'])"));
	}
}
