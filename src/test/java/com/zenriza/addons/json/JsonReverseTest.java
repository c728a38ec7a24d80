/*
 * Checks the JSON reverse: the action that merges a JSON file into a metadata node, and
 * JSONReverser's rules for turning a JSON sample into a node tree. Results are compared as text
 * built by dump, where each line shows a node's kind, name, value type and position, with children
 * indented by two spaces.
 */
package com.zenriza.addons.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.md.util.StbMdResourceImpl;
import com.zenriza.addons.json.actions.ReverseJsonAction;
import com.zenriza.jdbc.wizard.Screens;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 (ReverseJsonAction) and the rules of JSONReverser. */
public class JsonReverseTest {

	/**
	 * The expected tree of the order node after reversing order.json: each array's entries
	 * collapse into one item node, strings for tags and an object for lines.
	 */
	public static final String ORDER_TREE = String.join("\n", "rootObject order", "  value id:number #1",
			"  array tags #2", "    value item:string #1", "  array lines #3", "    object item #1",
			"      value sku:string #1", "      value qty:number #2", "      value note:string #3",
			"      value ok:boolean #4", "");

	/** Copy of src/test/resources/json/json.md in dir, opened with its editing domain. */
	public static StbMdResourceImpl open(Path dir) throws Exception {
		Path md = dir.resolve("json.md");
		// Working on a copy in the temporary directory keeps the shared test resource unchanged
		// when a test saves.
		Files.copy(Path.of(resource("json.md")), md);
		return StbMdResourceImpl.open(URI.createFileURI(md.toString()));
	}

	public static String resource(String name) {
		// The path is resolved against the working directory, so the tests must run with the
		// project directory as working directory.
		return new File("src/test/resources/json/" + name).getAbsolutePath();
	}

	/** One line per node: short defType, name, value type, position; children indented. */
	public static String dump(MdNode n) {
		return Screens.dump(n, c -> {
			String type = c.getAttributeValueByShortCode("type");
			// Strips the common defType prefix so only the short kind is shown; ":type" and "
			// #position" are appended only when set.
			return c.getDefType().substring("com.stambia.json.".length()) + " " + c.getName() + (type == null ? "" : ":" + type)
					+ (c.getPosition() == null ? "" : " #" + c.getPosition());
		});
	}

	@Test
	public void reverseJsonActionMergesTheDocumentIntoTheNodeAndItsFile(@TempDir Path dir) throws Exception {
		StbMdResourceImpl r = open(dir);
		MdNode order = r.getDocumentRoot().getNode().getNode().get(0);
		order.setAttribute("reverseFilePath", resource("order.json"), true);
		new ReverseJsonAction().run(order, null, null);
		assertEquals(ORDER_TREE, dump(order));
		// a second reverse pairs every node by name: nothing is added twice
		new ReverseJsonAction().run(order, null, null);
		assertEquals(ORDER_TREE, dump(order));
		// Saving and reopening checks that the file holds the merged tree, not just the in-memory
		// state.
		r.save(null);
		StbMdResourceImpl saved = StbMdResourceImpl.open(URI.createFileURI(dir.resolve("json.md").toString()));
		assertEquals(ORDER_TREE, dump(saved.getDocumentRoot().getNode().getNode().get(0)));
	}

	private static MdNode reverse(String json) throws Exception {
		JSONReverser reverser = new JSONReverser();
		// The reverser needs a parent node before reverse is called; a bare folder node serves.
		reverser.setParentNode(MdFactoryHelper.createMdNode("com.stambia.json.folder"));
		return reverser.reverse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "UTF-8");
	}

	@Test
	public void repeatedSiblingsOfOneTypeAreMergedIntoOneStructure() throws Exception {
		// Two objects in the array merge into one item: every member seen in either (a, b, e)
		// appears, b's c and d are united, and positions follow first appearance.
		assertEquals(String.join("\n", "rootArray root", "  object item #1", "    value a:number #1",
				"    object b #2", "      value c:string #1", "      value d:boolean #2", "    array e #3",
				"      value item:number #1", ""),
				dump(reverse("[{\"a\":1,\"b\":{\"c\":\"x\"}},{\"b\":{\"d\":true},\"e\":[1,2]}]")));
	}

	@Test
	public void aNullMemberIsAStringValueUntilAnObjectOrArrayTakesItsPlace() throws Exception {
		// A null member becomes a string value until a later entry shows an object or array in its
		// place, as for n and p; z, null everywhere, stays a string.
		assertEquals(String.join("\n", "rootArray root", "  object item #1", "    object n #1",
				"      value q:number #1", "    array p #2", "      value item:number #1", "    value z:string #3", ""),
				dump(reverse("[{\"n\":null,\"p\":null,\"z\":null},{\"n\":{\"q\":1},\"p\":[2]}]")));
	}

	@Test
	public void nestedArraysGiveItemsOfItemsMergedByType() throws Exception {
		// Inner arrays merge by entry type too: 1 and 2 give one number item, and the nested
		// string array gives one array item.
		assertEquals(String.join("\n", "rootArray root", "  array item #1", "    value item:number #1",
				"    array item #2", "      value item:string #1", ""), dump(reverse("[[1,2],[[\"x\"]]]")));
	}

	@Test
	public void aSecondTopLevelValueIsRefused() {
		// The second top-level value fails with this message because the root already exists.
		assertEquals("Error root already exists",
				assertThrows(Exception.class, () -> reverse("{\"a\":1} {\"b\":2}")).getMessage());
	}
}
