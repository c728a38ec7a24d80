/*
 * Builds diff trees by name between two in-memory schemas with MdDiffBuilder, shows them in
 * MdDiffNodeUI on a throwaway shell, and checks which children the node computed from the checked
 * entries holds. schema makes children from "name=remarks" strings and names prints them back in
 * that form, so each expected string reads as the children in order with their remarks.
 */
package com.zenriza.md.ui.editor.reverse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.Test;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.util.MdFactoryHelper;

/** The diff of a reverse and the node its checked entries make. */
class MdDiffNodeUITest {

	private static final String DS = "com.stambia.rdbms.datastore";

	private static MdNode schema(String... datastores) {
		MdNode s = MdFactoryHelper.createMdNode("com.stambia.rdbms.schema");
		s.setName("sales");
		for (String d : datastores) {
			MdNode n = MdFactoryHelper.createMdNode(DS);
			// "a=2" gives datastore a with remarks 2; a string without "=" throws on index 1.
			n.setName(d.split("=")[0]);
			n.setAttribute("remarks", d.split("=")[1], false);
			s.getNode().add(n);
		}
		return s;
	}

	private static String names(MdNode n) {
		return n.getNode().stream().map(c -> c.getName() + "=" + c.getAttributeValueByShortCode("remarks"))
				.collect(Collectors.joining(","));
	}

	private static MdDiffNode entry(MdDiffNode root, String name) {
		// get throws when no child has that name.
		return root.getChildren().stream().filter(d -> d.getNode().getName().equals(name)).findFirst().get();
	}

	@Test
	void checkedEntriesMakeTheResultAndTheMerge() throws Exception {
		MdNode old = schema("a=1", "b=1", "c=1");
		MdNode reversed = schema("a=2", "b=1", "d=1", "e=1");
		MdDiffNode root = new MdDiffNode(null, old, reversed, null, false);
		MdDiffBuilder.buildTree(IncrementalReverser.DefaulteverseMatchingStrategy.ByName, root, Collections.emptySet(), null, null);
		// Entries follow the reversed schema's order, a, b, d, e, with c, found only in the old
		// one, last.
		assertEquals(Arrays.asList("a CHANGED", "b SAME", "d NEW", "e NEW", "c OLD"),
				root.getChildren().stream().map(d -> d.getNode().getName() + " " + d.getState()).collect(Collectors.toList()));

		Shell shell = new Shell(Display.getDefault());
		try {
			MdDiffNodeUI ui = new MdDiffNodeUI(new TabbedPropertySheetWidgetFactory());
			ui.createViewer(shell);
			ui.getViewerHelper().setInput(root);
			entry(root, "e").setChecked(false);
			List<String> visited = new ArrayList<String>();
			MdNode kept = ui.computeDiffState((d, n) -> visited.add(n.getName()), null).getResultingMdNode();
			// Unchecking the new e drops it; the unchecked old c stays, and the visitor sees the
			// schema then each kept child.
			assertEquals("a=2,b=1,d=1,c=1", names(kept));
			assertEquals(Arrays.asList("sales", "a", "b", "d", "c"), visited);

			entry(root, "c").setChecked(true);
			entry(root, "a").setChecked(false);
			MdNode result = ui.computeDiffState(null, Arrays.asList(DS)).getResultingMdNode();
			// Checking old c removes it and unchecking changed a keeps its old remarks 1.
			assertEquals("a=1,b=1,d=1", names(result));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void partialReverseKeepsTheChildrenItLacks() throws Exception {
		MdNode old = schema("a=1", "b=1");
		// The last argument, true here, gives a diff of b only: a, missing from the reverse, gets
		// no entry.
		MdDiffNode root = new MdDiffNode(null, old, schema("b=2"), null, true);
		MdDiffBuilder.buildTree(IncrementalReverser.DefaulteverseMatchingStrategy.ByName, root, Collections.emptySet(), null, null);
		assertEquals(1, root.getChildren().size());
		Shell shell = new Shell(Display.getDefault());
		try {
			MdDiffNodeUI ui = new MdDiffNodeUI(new TabbedPropertySheetWidgetFactory());
			ui.createViewer(shell);
			ui.getViewerHelper().setInput(root);
			ui.getViewerHelper().setAllChecked(true);
			// a is kept after b, with its old remarks, though the reverse lacks it.
			assertEquals("b=2,a=1", names(ui.computeDiffState(null, Arrays.asList(DS)).getResultingMdNode()));
		} finally {
			shell.dispose();
		}
	}
}
