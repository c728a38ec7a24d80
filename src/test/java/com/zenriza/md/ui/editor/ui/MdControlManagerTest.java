/*
 * Builds the schema properties composite on the sales schema of the postgresql sample file, with
 * the schema, completion and connection hooks overridden, and checks through its text fields that
 * edits write to the node and that an empty name makes the page incomplete. Every handleIsComplete
 * call is kept in complete, so the last status can be read after each edit.
 */
package com.zenriza.md.ui.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.stambia.md.MdNode;
import com.stambia.md.util.StbMdResourceImpl;
import com.zenriza.jdbc.composite.SchemaProperties1Composite;

/** The schema page's controls: a bound text writes its attribute, the mandatory name makes the page incomplete. */
class MdControlManagerTest {

	@Test
	void boundTextWritesAttributeAndEmptyMandatoryNameIsIncomplete() {
		// The path is relative, so the test runs from the project directory where stubs sits.
		MdNode root = StbMdResourceImpl.open(URI.createFileURI(new File("stubs/samples/postgresql.md").getAbsolutePath()))
				.getDocumentRoot().getNode();
		MdNode schema = root.getNodeByName("com.stambia.rdbms.server", "local").getNodeByName("com.stambia.rdbms.schema", "sales");
		List<Boolean> complete = new ArrayList<Boolean>();
		Shell shell = new Shell(Display.getDefault());
		try {
			SchemaProperties1Composite c = new SchemaProperties1Composite(shell, SWT.NONE, false) {
				@Override
				public MdNode getSchema() {
					return schema;
				}

				@Override
				public void handleIsComplete(boolean status) {
					complete.add(status);
				}

				@Override
				public void handleConnectionChanged() {
				}

				@Override
				public Connection getConnection() {
					return null;
				}
			};
			List<Control> children = Arrays.asList(c.getMainComposite().getChildren());
			Text name = (Text) children.stream().filter(Text.class::isInstance).findFirst().get();
			Control maskLabel = children.stream().filter(w -> w instanceof Label && "Reject mask".equals(((Label) w).getText())).findFirst().get();
			// The reject mask text is the control right after its label among the main composite's
			// children.
			Text rejectMask = (Text) children.get(children.indexOf(maskLabel) + 1);

			assertEquals("sales", name.getText());
			rejectMask.setText("R_$");
			// setText alone writes the attribute, without any event loop run.
			assertEquals("R_$", schema.getAttributeValueByShortCode("rejectMask"));

			name.setText("");
			assertFalse(complete.get(complete.size() - 1));
			// The empty name still reaches the node, while the status reported is incomplete.
			assertEquals("", schema.getName());
			name.setText("sales2");
			assertTrue(complete.get(complete.size() - 1));
			assertEquals("sales2", schema.getName());
		} finally {
			shell.dispose();
		}
	}
}
