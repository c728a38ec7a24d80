/*
 * Tests the file metadata helpers on a sample .md whose directory holds a delimited customers file
 * and a positional orders file with HDR and DET records. getPreviewData returns the lines a file
 * shows after its header and skipped lines, passed through the file's transform scripts.
 * getDelimitedFieldDescriptor and getPositionalFieldDescriptor guess names, types, sizes and
 * formats from those lines, and reverseWithFileDescriptor writes the guesses into field nodes.
 * updateFieldDescriptor is the step taken for each value behind those guesses, tested alone
 * through detect. JUnit makes a new instance for each test, so each reloads the sample and
 * attribute changes do not carry over.
 */
package com.zenriza.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.designer.standin.MetadataFile;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.zenriza.file.composite.FileTransformationComposite;
import com.zenriza.jdbc.wizard.Screens;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Jobs F1 to F4 on stubs/samples/file.md, and the type and separator rules they rest on. */
class FileUtilTest {

	private final MdNode root;

	FileUtilTest() {
		MdPackage.eINSTANCE.getNsURI(); // registers the *.md resource factory
		root = new MetadataFile("stubs/samples/file.md").getRoot();
	}

	/**
	 * Finds one node under the sample's root by XPath; the cast relies on the path naming a node,
	 * not a value.
	 */
	private MdNode node(String xpath) throws Exception {
		return (MdNode) root.evaluateMdNode(xpath);
	}

	/**
	 * Joins one property of every descriptor with commas, null shown as "null", so a whole column
	 * is compared in one assertion.
	 */
	private static String column(List<FieldDescriptor> l, java.util.function.Function<FieldDescriptor, Object> f) {
		return l.stream().map(fd -> String.valueOf(f.apply(fd))).collect(Collectors.joining(","));
	}

	@Test
	void previewShowsTheLinesAfterHeaderAndSkips() throws Exception {
		MdNode customers = node("directory/file[@name='customers']");
		// With a limit of 100 the whole file fits, and four data lines come back.
		String preview = FileUtil.getPreviewData(customers, 100, true);
		assertEquals(4, preview.split("\n").length);
		assertEquals("1;\"Dupont; Jean\";1980-02-01;12,50;2024-01-15 10:20:30;first", preview.split("\n")[0]);
		// With three lines skipped and a limit of 1, one line remains, ending in a newline; its
		// empty last field keeps the trailing separator.
		customers.setAttribute("lineToSkip", "3", false);
		customers.setAttribute("escapeChar", "\\", false);
		assertEquals("3;Durand;2001-07-14;-7,25;2024-02-01 23:59:59;\n", FileUtil.getPreviewData(customers, 1, true));
	}

	@Test
	void scriptsTransformThePreview() throws Exception {
		MdNode customers = node("directory/file[@name='customers']");
		// Both scripts apply: the text comes out upper-cased and cut to field 1 of each line,
		// split plainly on ';', so on the first line the quoted name keeps its opening quote.
		customers.setAttribute("transformScript", "__input__.toUpperCase()", false);
		customers.setAttribute("transformLineScript", "__input__.split(';')[1]", false);
		assertEquals("\"DUPONT\nMARTIN\nDURAND\nPETIT\n", FileUtil.getPreviewData(customers, 100, true));
	}

	@Test
	void transformationScriptFontGoesWithThePage() throws Exception {
		MdNode customers = node("directory/file[@name='customers']");
		Shell shell = new Shell(Display.getDefault());
		// The overrides give the composite its file node and ignore modification events, so it can
		// be built without a wizard around it.
		FileTransformationComposite page = new FileTransformationComposite(shell, SWT.NONE, "transformScript") {
			@Override
			public MdNode getFile() {
				return customers;
			}

			@Override
			public void handleModification(Object event) {
			}
		};
		Font font = Screens.find(page, Text.class, null).getFont();
		shell.dispose();
		// The script Text's font is disposed along with the shell, showing that the page owns it.
		assertTrue(font.isDisposed());
	}

	@Test
	void delimitedDetectionMergesFields() throws Exception {
		MdNode customers = node("directory/file[@name='customers']");
		List<FieldDescriptor> l = FileUtil.getDelimitedFieldDescriptor(customers, 1000, 50, 50, true, 12, 0);
		// Names come from the header line; the types, the 2 decimals of amount and the date and
		// timestamp formats come from the values.
		assertEquals("id,name,birth,amount,created,note", column(l, fd -> fd.name));
		assertEquals("Numeric,String,Date,Numeric,Timestamp,String", column(l, fd -> fd.type));
		assertEquals("12,62,10,12,19,59", column(l, fd -> fd.size));
		assertEquals("null,null,null,2,null,null", column(l, fd -> fd.decimal));
		assertEquals("null,null,yyyy-MM-dd,null,yyyy-MM-dd HH:mm:ss,null", column(l, fd -> fd.format));
		// Writes six field nodes from the descriptors; amount lands at position 4 with an
		// upper-cased physical name.
		FileUtil.reverseWithFileDescriptor(l, customers, true, true, true, true, false);
		assertEquals("6", customers.evaluate("count(field)"));
		assertEquals("AMOUNT 4 Numeric 2", customers.evaluate(
				"field[@name='amount']/concat(@physicalName, ' ', @position, ' ', @type, ' ', @decimal)"));
		customers.setAttribute("header", "0", false); // without names, fields pair by their place
		l = FileUtil.getDelimitedFieldDescriptor(customers, 1000, 50, 50, true, 12, 0);
		// Running twice shows that reversing again over the existing F1 to F6 neither doubles nor
		// renumbers them.
		for (int i = 0; i < 2; i++) {
			FileUtil.reverseWithFileDescriptor(l, customers, true, true, true, true, false);
			assertEquals("F1:1 F2:2 F3:3 F4:4 F5:5 F6:6", customers.evaluate("string-join(field/concat(@name, ':', @position), ' ')"));
		}
		customers.getNode().move(5, 2); // the list order differs from the positions, as after a merge by name appends
		// Reversing again with the first flag false keeps the moved order, with F3 last, and each
		// field's position.
		FileUtil.reverseWithFileDescriptor(l, customers, false, true, true, true, false);
		assertEquals("F1:1 F2:2 F4:4 F5:5 F6:6 F3:3", customers.evaluate("string-join(field/concat(@name, ':', @position), ' ')"));
	}

	@Test
	void quotedEmptyHeaderNameIsNumbered() throws Exception {
		MdNode customers = node("directory/file[@name='customers']");
		customers.setAttribute("transformScript", "__input__.replace('birth', '\"\"')", false);
		// The script turns the birth header into "", an empty quoted name, which is numbered F3
		// after its place.
		assertEquals("id,name,F3,amount,created,note", column(FileUtil.getDelimitedFieldDescriptor(customers, 1000, 50, 50, true, 12, 0), fd -> fd.name));
	}

	@Test
	void positionalRecordDetectionMergesFields() throws Exception {
		MdNode detail = node("directory/file[@name='orders']/record[@name='DET']");
		// DET is a record of the positional orders file and is reversed on its own.
		List<FieldDescriptor> l = FileUtil.getPositionalFieldDescriptor(detail, 1000, true);
		assertEquals("String,String,String,Numeric", column(l, fd -> fd.type));
		assertEquals("2,5,12,7", column(l, fd -> fd.size));
		assertEquals("2", String.valueOf(l.get(3).decimal));
		for (int i = 0; i < 2; i++) {
			FileUtil.reverseWithFileDescriptor(l, detail, true, true, true, true, true);
			// Each position is the previous one plus its size: 1 + 2 = 3, 3 + 5 = 8, 8 + 12 = 20.
			assertEquals("F1:1 F2:3 F3:8 F4:20", detail.evaluate("string-join(field/concat(@name, ':', @position), ' ')"));
		}
		// Reversing DET adds no field to its sibling record HDR.
		assertEquals("0", node("directory/file[@name='orders']/record[@name='HDR']").evaluate("count(field)"));
		MdNode orders = node("directory/file[@name='orders']");
		orders.setAttribute("header", "1", false); // a header line shorter than the data lines
		assertEquals("H ,2024-01-15 ACME,", column(FileUtil.getPositionalFieldDescriptor(orders, 1000, true), fd -> fd.name));
	}

	@Test
	void typeDetectionRules() {
		// The empty value does not keep the numbers from typing the field as Numeric, and the
		// decimal count 3 comes from -3,125.
		FieldDescriptor fd = detect("2C", "", "-3,125", "12");
		assertEquals("Numeric 6 3", fd.type + " " + fd.size + " " + fd.decimal);
		fd = detect("2E", "2024-01-15T10:20:30.5");
		assertEquals("Timestamp yyyy-MM-dd'T'HH:mm:ss.S", fd.type + " " + fd.format);
		fd = detect("2E", "1999/12/31", "1999/12/30");
		assertEquals("Date yyyy/MM/dd", fd.type + " " + fd.format);
		// 12 and then a date cannot share Numeric or Date, so the field falls back to String with
		// no decimal count.
		fd = detect("2E", "12", "1899-01-01");
		assertEquals("String", fd.type);
		assertNull(fd.decimal);
	}

	/**
	 * Feeds each value in turn to updateFieldDescriptor on one descriptor, so later values refine
	 * or widen what earlier ones set; the other arguments stay fixed.
	 */
	private static FieldDescriptor detect(String decimalSeparator, String... values) {
		FieldDescriptor fd = new FieldDescriptor();
		for (String v : values) {
			FileUtil.updateFieldDescriptor(fd, v, decimalSeparator, null, 0, 0, true, 0, 0);
		}
		return fd;
	}
}
