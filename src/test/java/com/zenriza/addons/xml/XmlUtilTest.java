/*
 * Checks XmlUtil in two ways. xmlToXsd must turn an XML file, or a JSON one, into an XSD that the
 * JDK's W3C schema validator accepts for that same document, even when a DOCTYPE names a DTD that
 * does not exist. reverse must turn an XSD into a node tree whose occurrences, types, namespaces
 * and prefixes are compared through XmlTrees.dump, one line per node. Every schema and document is
 * written to its own temporary directory by XmlTrees.write.
 */
package com.zenriza.addons.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.runtime.json.JsonUtils;
import com.zenriza.runtime.json.JsonXmlEventReader.ArrayMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;

/** X4 (an XSD generated from XML or JSON) and the rules of the XSD reverse. */
class XmlUtilTest {

	/**
	 * Throws on the first violation, failing the test; returning means the document is valid
	 * against the generated schema.
	 */
	private static void validate(String xsd, StreamSource xml) throws Exception {
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(xsd)).newValidator().validate(xml);
	}

	@Test
	void xsdGeneratedFromXmlAndFromJsonValidatesThatXml() throws Exception {
		String xml = XmlTrees.fixture("sample.xml");
		String xsd = File.createTempFile("sample", ".xsd").getPath();
		// A successful generation returns 0 here; the fourth argument is false for this XML and
		// true for the JSON below.
		assertEquals(0, XmlUtil.xmlToXsd(xml, xsd, null, false, ArrayMode.ARRAY_ITEM_TAG));
		validate(xsd, new StreamSource(new File(xml)));

		// The two array items differ, the second carrying a qty the first lacks, so the schema
		// must accept both shapes.
		String json = XmlTrees.write("o.json", "{\"id\":7,\"lines\":[{\"sku\":\"A\"},{\"sku\":\"B\",\"qty\":2}]}");
		String jsonXsd = json.replace(".json", ".xsd");
		assertEquals(0, XmlUtil.xmlToXsd(json, jsonXsd, null, true, ArrayMode.ARRAY_ITEM_TAG));
		ByteArrayOutputStream asXml = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(json)) {
			// The same JSON, converted to XML in memory by JsonUtils, is what the generated schema
			// is checked against.
			JsonUtils.convertJsonToXml(in, asXml, null, null, true);
		}
		validate(jsonXsd, new StreamSource(new ByteArrayInputStream(asXml.toByteArray())));
		// write made a new directory holding only o.json, so two entries means o.json and o.xsd
		// and nothing else.
		assertEquals(2, new File(json).getParentFile().list().length, "the temporary XML is deleted");
	}

	@Test
	void anUnreachableDtdIsDroppedAndTheGenerationRetried() throws Exception {
		String xml = XmlTrees.write("d.xml", "<!DOCTYPE r SYSTEM \"missing.dtd\"><r a=\"1\"><!-- c --><c>x</c></r>");
		String xsd = xml.replace(".xml", ".xsd");
		// The DTD cannot be found, yet generation returns 0, and the schema accepts the document
		// without its DOCTYPE and comment.
		assertEquals(0, XmlUtil.xmlToXsd(xml, xsd, null, false, ArrayMode.ARRAY_ITEM_TAG));
		validate(xsd, new StreamSource(new StringReader("<r a=\"1\"><c>x</c></r>")));
		String memo = "<memo xmlns=\"urn:memo\"><to>a</to><to>b</to></memo>"; // a root with a default namespace
		xml = XmlTrees.write("m.xml", "<!DOCTYPE memo SYSTEM \"missing-memo.dtd\">" + memo);
		xsd = xml.replace(".xml", ".xsd");
		assertEquals(0, XmlUtil.xmlToXsd(xml, xsd, null, false, ArrayMode.ARRAY_ITEM_TAG));
		// The same holds for a root in a default namespace, which the schema must accept as
		// written.
		validate(xsd, new StreamSource(new StringReader(memo)));
	}

	/**
	 * The start tag is left open, and each schema text either closes it with > or adds more
	 * namespace declarations first.
	 */
	private static final String XS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"urn:a\" targetNamespace=\"urn:a\"";

	private static MdNode reverse(String xsd, String rootName, int depth) throws Exception {
		// Each call writes s.xsd into a new temporary directory and reverses it into a fresh xsd
		// node, with depth passed through as given.
		return XmlUtil.reverse(XmlTrees.write("s.xsd", xsd), rootName, XmlTrees.xsdNode("", ""), depth, true, false);
	}

	/**
	 * An unbounded maxOccurs shows as -1 and an omitted minOccurs as 1, and urn:a, declared only
	 * as the default namespace, gets the prefix ns.
	 */
	@Test
	void occurrencesComeFromTheParticles() throws Exception {
		// a group starting with a wildcard gets no node
		assertEquals("""
				xsd prefixForElement=unqualified prefixForAttribute=unqualified targetNamespace=urn:a
				  namespace urn:a prefix=ns
				  namespace http://www.w3.org/2001/XMLSchema prefix=xs
				  root r
				    sequence minOccurs=0 maxOccurs=3
				      element a minOccurs=2 maxOccurs=5 type=string originalType=xs:string
				      element b minOccurs=1 maxOccurs=-1 type=string originalType=xs:string
				""", XmlTrees.dump(reverse(XS + """
				><xs:element name="r"><xs:complexType><xs:sequence minOccurs="0" maxOccurs="3">
				  <xs:element name="a" type="xs:string" minOccurs="2" maxOccurs="5"/>
				  <xs:element name="b" type="xs:string" maxOccurs="unbounded"/>
				  <xs:choice><xs:any processContents="lax"/></xs:choice>
				</xs:sequence></xs:complexType></xs:element></xs:schema>""", "r", 1)));
	}

	@Test
	void namespacesGetUniquePrefixesAndForeignElementsTheirNamespace() throws Exception {
		// The node handed to reverse already holds namespace urn:x with prefix ns, which forces
		// the urn:a prefix to ns_2.
		MdNode node = XmlTrees.xsdNode("", "");
		MdNode known = MdFactoryHelper.createMdNode("com.stambia.xml.namespace");
		known.setName("urn:x");
		known.setAttribute("prefix", "ns", false);
		node.getNode().add(known);
		// b.xsd gets its own temporary directory and main.xsd is written beside it, so the
		// import's schemaLocation b.xsd resolves.
		String dir = new File(XmlTrees.write("b.xsd", """
				<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:q="urn:b" targetNamespace="urn:b">
				<xs:element name="item" type="xs:int"/></xs:schema>""")).getParent();
		String main = new File(dir, "main.xsd").getPath();
		Files.writeString(new File(main).toPath(), XS + """
				 xmlns:p="urn:b"><xs:import namespace="urn:b" schemaLocation="b.xsd"/>
				<xs:element name="r"><xs:complexType><xs:sequence>
				  <xs:element name="c" type="Code"/><xs:element ref="p:item"/>
				</xs:sequence></xs:complexType></xs:element>
				<xs:simpleType name="Code"><xs:restriction base="xs:string"/></xs:simpleType></xs:schema>""");
		// ns is the node's already: urn:a gets ns_2; urn:b keeps the main schema's prefix
		assertEquals("""
				xsd prefixForElement=unqualified prefixForAttribute=unqualified targetNamespace=urn:a
				  namespace urn:a prefix=ns_2
				  namespace urn:b prefix=p
				  namespace http://www.w3.org/2001/XMLSchema prefix=xs
				  root r
				    sequence minOccurs=1 maxOccurs=1
				      element c minOccurs=1 maxOccurs=1 type=string originalType=ns_2:Code
				      element item namespace=urn:b minOccurs=1 maxOccurs=1 type=int originalType=xs:int
				""", XmlTrees.dump(XmlUtil.reverse(main, "r", node, 1, true, false)));
	}

	@Test
	void aRecursiveTypeOpensDepthTimes() throws Exception {
		// Node refers to itself through child, so depth decides how far it opens.
		String xsd = XS + """
				><xs:element name="n" type="Node"/>
				<xs:complexType name="Node"><xs:sequence>
				  <xs:element name="v" type="xs:string"/><xs:element name="child" type="Node" minOccurs="0"/>
				</xs:sequence></xs:complexType></xs:schema>""";
		String once = """
				  root n originalType=ns:Node
				    sequence minOccurs=1 maxOccurs=1
				      element v minOccurs=1 maxOccurs=1 type=string originalType=xs:string
				      element child minOccurs=0 maxOccurs=1 originalType=ns:Node
				""";
		// A split with limit 4 drops the first three lines, the xsd node and its two namespaces,
		// and keeps the rest whole; at depth 1, child shows no content.
		assertEquals(once, XmlTrees.dump(reverse(xsd, "n", 1)).split("\\n", 4)[3]);
		// At depth 2, child opens once more, and its own child stays closed.
		assertEquals(once + """
				        sequence minOccurs=1 maxOccurs=1
				          element v minOccurs=1 maxOccurs=1 type=string originalType=xs:string
				          element child minOccurs=0 maxOccurs=1 originalType=ns:Node
				""", XmlTrees.dump(reverse(xsd, "n", 2)).split("\\n", 4)[3]);
	}

	/**
	 * opt has no use in the schema and shows as optional, and its type Short, a restriction of
	 * xs:short, shows as short with originalType ns:Short.
	 */
	@Test
	void attributesComeFirstWithTheirUseTypeAndNamespace() throws Exception {
		// attributes first, base type content before the extension's; a reference names its namespace
		assertEquals("""
				xsd prefixForElement=unqualified prefixForAttribute=unqualified targetNamespace=urn:a
				  namespace urn:a prefix=ns
				  namespace http://www.w3.org/2001/XMLSchema prefix=xs
				  root r
				    attribute id type=ID originalType=xs:ID use=required
				    attribute opt type=short originalType=ns:Short use=optional
				    attribute g namespace=urn:a type=boolean originalType=xs:boolean use=prohibited
				    sequence minOccurs=1 maxOccurs=1
				      element b1 minOccurs=1 maxOccurs=1 type=string originalType=xs:string
				    sequence minOccurs=1 maxOccurs=1
				      element d1 minOccurs=1 maxOccurs=1 type=int originalType=xs:int
				""", XmlTrees.dump(reverse(XS + """
				><xs:attribute name="g" type="xs:boolean"/>
				<xs:complexType name="Base"><xs:sequence><xs:element name="b1" type="xs:string"/></xs:sequence>
				  <xs:attribute name="id" type="xs:ID" use="required"/></xs:complexType>
				<xs:simpleType name="Short"><xs:restriction base="xs:short"/></xs:simpleType>
				<xs:element name="r"><xs:complexType><xs:complexContent><xs:extension base="Base">
				  <xs:sequence><xs:element name="d1" type="xs:int"/></xs:sequence>
				  <xs:attribute name="opt" type="Short"/><xs:attribute ref="g" use="prohibited"/>
				</xs:extension></xs:complexContent></xs:complexType></xs:element></xs:schema>""", "r", 1)));
	}
}
