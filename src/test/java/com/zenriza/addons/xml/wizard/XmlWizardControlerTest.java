/*
 * Drives the XML wizard's controller through its three ways of reversing and checks each new
 * metadata tree as the indented text that XmlTrees.dump gives. Each test builds a controller
 * around a node from XmlTrees.xsdNode, whose two arguments carry a schema path and a sample XML
 * path. It then sets the bean's source or root, calls the matching reverse method and reads the
 * result through createNewMd. The schema route needs refreshXSDRootElement before a root is
 * chosen. The XML and clipboard routes instead infer types and occurrence counts from the data,
 * and widen a type when a later value needs it.
 */
package com.zenriza.addons.xml.wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.addons.xml.XmlTrees;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** X1 to X3: the wizard's controller reverses an XSD root, a sample XML file and clipboard text. */
class XmlWizardControlerTest {

	@Test
	void xsdWithTwoRootsGivesTheTreeOfTheChosenRoot() throws Exception {
		// The node carries only the schema path; the empty second argument gives it no sample
		// file.
		XmlWizardControler c = new XmlWizardControler(XmlTrees.xsdNode(XmlTrees.fixture("two-roots.xsd"), ""));
		// Loads the schema's root names, here a and b, before one is chosen.
		c.refreshXSDRootElement();
		assertArrayEquals(new String[] { "a", "b" }, c.getXsdRootElementNames());
		// Choosing b rather than a decides which subtree reverseXSD builds.
		c.getBean().setXsdRootElement("b");
		c.reverseXSD();
		// Expects the chosen root with its documentation, its attribute and a nested sequence and
		// choice, each element with its mapped type and the schema's originalType, so z is typed
		// token while keeping ns:Code.
		assertEquals("""
				xsd two-roots prefixForElement=qualified prefixForAttribute=unqualified targetNamespace=urn:t
				  namespace urn:t prefix=ns
				  namespace http://www.w3.org/2001/XMLSchema prefix=xs
				  root b
				    documentation 1 text=The b
				    attribute v type=int originalType=xs:int use=required
				    sequence minOccurs=1 maxOccurs=1
				      element x minOccurs=1 maxOccurs=1 type=long originalType=xs:long
				      element y minOccurs=0 maxOccurs=-1
				        choice minOccurs=1 maxOccurs=1
				          element a minOccurs=1 maxOccurs=1 type=string originalType=xs:string
				          element z isNillable=true minOccurs=1 maxOccurs=1 type=token originalType=ns:Code
				""", XmlTrees.dump(c.createNewMd()));
	}

	@Test
	void sampleXmlGivesItsTree() throws Exception {
		// Only the sample path is set, so the node has no schema to read.
		XmlWizardControler c = new XmlWizardControler(XmlTrees.xsdNode("", XmlTrees.fixture("sample.xml")));
		// Sets the source to XML before reversing, as the wizard does when the user picks a file.
		c.getBean().setReversedType(XmlBeanWizard.Type.XML);
		c.reverseXML();
		// root attributes kept; sku and qty occur once per line; qty 3 then 300 widens byte to integer
		assertEquals("""
				xsd sample
				  root order originalType=o:order
				    attribute version type=byte position=0
				    sequence position=0
				      element id originalType=o:id minOccurs=0 maxOccurs=1 type=integer
				      element line originalType=o:line minOccurs=0 maxOccurs=-1
				        attribute n type=byte position=0
				        sequence position=0
				          element sku originalType=o:sku minOccurs=0 maxOccurs=1 type=string
				          element qty originalType=o:qty minOccurs=0 maxOccurs=1 type=integer
				  namespace urn:o prefix=o
				""", XmlTrees.dump(c.createNewMd()));
	}

	@Test
	void clipboardXmlKeepsTheNodesNamespacePrefix() throws Exception {
		// An empty xsd node is given a namespace child binding urn:o to prefix shop, so the pasted
		// document's own prefix o meets a mapping that already exists.
		MdNode node = XmlTrees.xsdNode("", "");
		MdNode ns = MdFactoryHelper.createMdNode("com.stambia.xml.namespace");
		ns.setName("urn:o");
		ns.setAttribute("prefix", "shop", false);
		node.getNode().add(ns);
		XmlWizardControler c = new XmlWizardControler(node);
		c.getBean().setReversedType(XmlBeanWizard.Type.CLIPBOARD);
		c.getBean().setClipboardContent("<o:order xmlns:o='urn:o'><o:id>7</o:id></o:order>");
		// Since 7 fits a byte, id is typed byte.
		c.reverseClipboard();
		// the node's prefix wins over the document's, and its namespace node is not doubled
		assertEquals("""
				xsd
				  root order originalType=shop:order
				    sequence position=0
				      element id originalType=shop:id minOccurs=0 maxOccurs=1 type=byte
				  namespace urn:o prefix=shop
				""", XmlTrees.dump(c.createNewMd()));
	}

	/**
	 * Reverses the given text as clipboard content, on a node with neither schema nor sample path,
	 * and returns the dump of the new tree.
	 */
	private static String clipboard(String xml) throws Exception {
		XmlWizardControler c = new XmlWizardControler(XmlTrees.xsdNode("", ""));
		c.getBean().setReversedType(XmlBeanWizard.Type.CLIPBOARD);
		c.getBean().setClipboardContent(xml);
		c.reverseClipboard();
		return XmlTrees.dump(c.createNewMd());
	}

	@Test
	void attributeDeclaredIdInTheDtdOnARepeatedElementKeepsItsType() throws Exception {
		// The internal DTD declares k as ID; i occurs twice, so it gets maxOccurs=-1, and the
		// attribute still keeps type=ID.
		assertEquals("""
				xsd
				  root r originalType=r
				    sequence position=0
				      element i originalType=i minOccurs=0 maxOccurs=-1
				        attribute k type=ID position=0
				""", clipboard("<!DOCTYPE r [<!ATTLIST i k ID #IMPLIED>]><r><i k='a'/><i k='b'/></r>"));
	}

	/**
	 * The reference &#32; stands for a space, so only the whole text "1 2", not its pieces,
	 * decides v's type, string; d's date, a space and a time make it dateTime.
	 */
	@Test
	void textIsTypedWholeAndADateWithATimeIsADateTime() throws Exception {
		// SAX hands the text around the character reference in pieces
		assertEquals("""
				xsd
				  root r originalType=r
				    sequence position=0
				      element v originalType=v minOccurs=0 maxOccurs=1 type=string
				      element d originalType=d minOccurs=0 maxOccurs=1 type=dateTime
				""", clipboard("<r><v>1&#32;2</v><d>2024-05-01 10:00:00</d></r>"));
	}

	@Test
	void sampleXmlIsDecodedWithItsDeclaredEncoding() throws Exception {
		// XmlTrees.write returns the path it wrote to, and the next line fills that file with
		// ISO-8859-1 bytes.
		String xml = XmlTrees.write("latin.xml", "");
		Files.write(Path.of(xml), "<?xml version='1.0' encoding='ISO-8859-1'?><r><pr\u00e9nom>Ana</pr\u00e9nom></r>"
				.getBytes(StandardCharsets.ISO_8859_1));
		XmlWizardControler c = new XmlWizardControler(XmlTrees.xsdNode("", xml));
		c.getBean().setReversedType(XmlBeanWizard.Type.XML);
		c.reverseXML();
		// Descends from the new tree to root r, its sequence and its first element; the name only
		// matches if the bytes were decoded with the encoding the declaration names.
		assertEquals("pr\u00e9nom", c.createNewMd().getNode().get(0).getNode().get(0).getNode().get(0).getName());
		// clipboard text is read as the text it is, whatever encoding it declares
		assertTrue(clipboard("<?xml version='1.0' encoding='ISO-8859-1'?><r><pr\u00e9nom>Ana</pr\u00e9nom></r>").contains("element pr\u00e9nom "));
	}
}
