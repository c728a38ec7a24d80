package com.zenriza.addons.xml;

import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlStreamReverser {

	/**
	 * Constant order matters: MATRIX is indexed by ordinal, so reordering or inserting constants
	 * changes every type merge.
	 */
	enum DataType {
		Boolean, Date, DateTime, Time, Byte, Integer, Long, Float, String
	}

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-DD"); //$NON-NLS-1$

	private final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-DD hh:mm:ss"); //$NON-NLS-1$

	private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss"); //$NON-NLS-1$

	private static final String DEF_ELEMENT = "com.stambia.xml.element";//$NON-NLS-1$

	private static final String DEF_SEQUENCE = "com.stambia.xml.sequence";//$NON-NLS-1$

	private static final String DEF_NAMESPACE = "com.stambia.xml.namespace";//$NON-NLS-1$

	private static final String DEF_ATTRIBUTE = "com.stambia.xml.attribute";//$NON-NLS-1$

	private static final String DEF_ROOT = "com.stambia.xml.root";//$NON-NLS-1$

	private static final String PREFIX = "prefix";//$NON-NLS-1$

	private static final String ORIGINAL_TYPE = "originalType";//$NON-NLS-1$

	private static final String POSITION = "position";//$NON-NLS-1$

	private static final String MIN_OCCURS = "minOccurs";//$NON-NLS-1$

	private static final String MAX_OCCURS = "maxOccurs";//$NON-NLS-1$

	private static final String TYPE = "type";//$NON-NLS-1$

	/**
	 * migration Matrix of DataType related to their order
	 * ENUM{Boolean,Date,DateTime,Time,Byte,Integer,Long,Float,String}
	 */
	DataType[][] MATRIX = new DataType[][] {
		{ DataType.Boolean, DataType.String, DataType.String, DataType.String, DataType.String, DataType.String,
			DataType.String, DataType.String, DataType.String }, //
		{ DataType.String, DataType.Date, DataType.String, DataType.String, DataType.String, DataType.String,
			DataType.String, DataType.String, DataType.String }, //
		{ DataType.String, DataType.String, DataType.DateTime, DataType.String, DataType.String, DataType.String,
			DataType.String, DataType.String, DataType.String }, //
		{ DataType.String, DataType.String, DataType.String, DataType.Time, DataType.String, DataType.String,
			DataType.String, DataType.String, DataType.String }, //
		{ DataType.String, DataType.String, DataType.String, DataType.String, DataType.Byte, DataType.Integer,
			DataType.Long, DataType.Float, DataType.String }, //
		{ DataType.String, DataType.String, DataType.String, DataType.String, DataType.Integer, DataType.Integer,
			DataType.Long, DataType.Float, DataType.String }, //
		{ DataType.String, DataType.String, DataType.String, DataType.String, DataType.Long, DataType.Long,
			DataType.Long, DataType.Float, DataType.String }, //
		{ DataType.String, DataType.String, DataType.String, DataType.String, DataType.Float, DataType.Float,
			DataType.Float, DataType.Float, DataType.String }, //
		{ DataType.String, DataType.String, DataType.String, DataType.String, DataType.String, DataType.String,
			DataType.String, DataType.String, DataType.String }, //
	};

	/**
	 * Set by reverse(), handed to the root while parsing, and cleared on the root once parsing
	 * ends.
	 */
	MdNode substituteContainer;

	private class SAXReverseContentHandler implements ContentHandler {

		private MdNode root;

		/**
		 * Holds the open elements, root first; endElement pops one per closing tag.
		 */
		private Stack<MdNode> stack = new Stack<>();

		/**
		 * Names of the child elements met so far under each open element.
		 */
		private Stack<Set<String>> childNames = new Stack<>();

		/**
		 * The text met so far in each open element, typed once the element ends.
		 */
		private Stack<StringBuilder> texts = new Stack<>();

		private MdNode current;

		@Override
		public void setDocumentLocator(final Locator locator) {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
		}

		@Override
		public void endPrefixMapping(final String prefix) throws SAXException {
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
			throws SAXException {

			// 1- Find the Correct Name
			String nodeName = localName;
			// Splits a qualified name at its first colon: "ns:item" gives prefix "ns" and name
			// "item".
			String nodePrefix = qName.contains(":") ? qName.substring(0, qName.indexOf(":")) : null;//$NON-NLS-1$ //$NON-NLS-2$
			if (nodePrefix != null) {
				nodeName = qName.substring(qName.indexOf(":") + 1);//$NON-NLS-1$
			}

			// 2- find the element
			MdNode node = null;
			// The first element seen becomes the root; every later element is nested below it.
			if (this.root == null) {
				// 3- We create the Root
				node = this.root = MdFactoryHelper.createMdNode(DEF_ROOT);
				this.root.setSubstituteContainer(substituteContainer);
				// 4- Handle the Namespaces
				final String prefix = this.handleNameSpace(uri, nodePrefix);
				if (!qName.isEmpty()) {
					// The prefix is the registered one, which may differ from the document's; a
					// null or empty prefix leaves the bare local name.
					this.root.setAttribute(ORIGINAL_TYPE, (prefix != null && !prefix.isEmpty() ? prefix + ":" + localName : localName), false);//$NON-NLS-1$ //$NON-NLS-2$
				}
				this.root.setName(nodeName);
				handleAttributes(node, atts);
			} else {
				final String prefix = this.handleNameSpace(uri, nodePrefix);
				// Each element holds all its children in one sequence node, created on first need
				// with position "0".
				MdNode currentContainer = this.current.getNodeByName(DEF_SEQUENCE, null);
				if (currentContainer == null) {
					currentContainer = MdFactoryHelper.createMdNode(DEF_SEQUENCE);
					this.current.getNode().add(currentContainer);
					currentContainer.setAttribute(POSITION, "0", false);//$NON-NLS-1$
				}
				// Children are merged by name within the sequence, so all occurrences of an
				// element share one node.
				node = currentContainer.getNodeByName(DEF_ELEMENT, nodeName);
				boolean repeated = !this.childNames.peek().add(nodeName);
				if (node != null) {
					// 3- The element repeats: maxOccurs becomes unbounded
					if (repeated) {
						node.setAttribute(MAX_OCCURS, "-1", false);//$NON-NLS-1$
					}
					handleAttributes(node, atts);
				} else {
					node = MdFactoryHelper.createMdNode(DEF_ELEMENT);
					node.setName(nodeName);
					currentContainer.getNode().add(node);
					if (!qName.isEmpty()) {
						node.setAttribute(ORIGINAL_TYPE, (prefix != null && !prefix.isEmpty() ? prefix + ":" + localName : localName), false);//$NON-NLS-1$ //$NON-NLS-2$
					}
					// Every newly seen element is marked optional; maxOccurs becomes -1 if it
					// occurs again.
					node.setAttribute(MIN_OCCURS, "0", false);//$NON-NLS-1$
					node.setAttribute(MAX_OCCURS, "1", false);//$NON-NLS-1$
					handleAttributes(node, atts);
				}
			}
			this.stack.push(node);
			this.childNames.push(new HashSet<>());
			this.texts.push(new StringBuilder());
			this.current = node;
		}

		private void handleAttributes(final MdNode node, final Attributes atts) {
			for (int i = 0; i < atts.getLength(); i++) {
				String aLocName = atts.getLocalName(i);
				String aPrefix = atts.getQName(i).contains(":") ? atts.getQName(i).substring(atts.getQName(i).indexOf(":") + 1) : null;//$NON-NLS-1$ //$NON-NLS-2$
				final String aURI = atts.getURI(i);
				if (aLocName.isEmpty()) {
					aLocName = atts.getQName(i).substring(atts.getQName(i).indexOf(":") + 1);//$NON-NLS-1$
				}
				final String type = atts.getType(i);
				final String value = atts.getValue(i);
				// Search if the attribute is not yet in the list
				MdNode attribute = this.findAttribute(node, aLocName, aPrefix, aURI);
				if (attribute != null) {
					// We do a Migration strategy
					updateAttributeType(attribute, type, value);
				} else {
					// We must add the attribute
					attribute = MdFactoryHelper.createMdNode(DEF_ATTRIBUTE);
					node.getNode().add(attribute);
					attribute.setName(aLocName);
					attribute.setAttribute(TYPE, this.computeType(type, value), false);
					// Counted after the add, so the first attribute gets position 0, the second 1,
					// and so on.
					int pos = node.getNodeByCode(DEF_ATTRIBUTE).size() - 1;
					attribute.setAttribute(POSITION, "" + pos, false);//$NON-NLS-1$
				}
			}
		}

		private void updateAttributeType(final MdNode attribute, final String type, final String value) {
			final String attType = this.computeType(type, value);
			// A type met again stays. Only the DTD types ID, IDREF, IDREFS and NOTATION map to no
			// constant, and a DTD gives an attribute the same type each time it occurs.
			if (attType.equals(attribute.getAttributeValueByShortCode(TYPE))) {
				return;
			}
			// Turns a stored name such as "dateTime" into the constant DateTime.
			final DataType newType = DataType.valueOf(attType.toUpperCase().charAt(0) + attType.substring(1));
			final String currentTypeName = attribute.getAttributeValueByShortCode(TYPE);
			final DataType currentType = DataType.valueOf(currentTypeName.toUpperCase().charAt(0)
				+ currentTypeName.substring(1));
			// Row is the new type, column the stored one; the matrix is symmetric. Example: stored
			// Byte, new value Integer gives MATRIX[5][4] = Integer. Any numeric type mixed with
			// boolean or a date gives String.
			final DataType converted = XmlStreamReverser.this.MATRIX[newType.ordinal()][currentType.ordinal()];
			if (converted != currentType) {
				// Writes the name back in the stored form, such as DateTime to "dateTime".
				attribute.setAttribute(TYPE, converted.name().toLowerCase().charAt(0) + converted.name().substring(1),
					false);
			}
		}

		private MdNode findAttribute(final MdNode element, final String name, final String prefix, final String uri) {
			return element.getNodeByName(DEF_ATTRIBUTE, name);
		}

		/**
		 * The first check that matches wins, so the narrowest numeric type is chosen: "100" gives
		 * byte, "200" integer, "3000000000" long and "1.5" float.
		 */
		private String computeType(final String type, final String value) {
			// DTD attribute types are kept as they are. The text handler passes an empty type, so
			// text never takes this branch.
			if (type.equals("ID") //$NON-NLS-1$
				|| type.equals("IDREF") //$NON-NLS-1$
				|| type.equals("IDREFS")//$NON-NLS-1$
				|| type.equals("NOTATION")) {//$NON-NLS-1$
				return type;
			}
			// Only the exact lowercase literals count as boolean.
			if (value.equals("true") || value.equals("false")) {//$NON-NLS-1$ //$NON-NLS-2$
				return "boolean";//$NON-NLS-1$
			}
			// Date
			try {
				// The formats are shared instance fields, and SimpleDateFormat holds parse state,
				// so one reverser must not parse on several threads at once. A format counts only
				// when it reads the whole value, so "2024-05-01 10:00:00" is a dateTime.
				final ParsePosition whole = new ParsePosition(0);
				if (XmlStreamReverser.this.dateFormat.parse(value, whole) != null && whole.getIndex() == value.length()) {
					return "date";//$NON-NLS-1$
				}
			} catch (final Exception e) {
			}
			try {
				final ParsePosition whole = new ParsePosition(0);
				if (XmlStreamReverser.this.dateTimeFormat.parse(value, whole) != null && whole.getIndex() == value.length()) {
					return "dateTime";//$NON-NLS-1$
				}
			} catch (final Exception e) {
			}
			try {
				final ParsePosition whole = new ParsePosition(0);
				if (XmlStreamReverser.this.timeFormat.parse(value, whole) != null && whole.getIndex() == value.length()) {
					return "time";//$NON-NLS-1$
				}
			} catch (final Exception e) {
			}
			try {
				Byte.parseByte(value);
				return "byte";//$NON-NLS-1$
			} catch (final Exception e) {
			}
			try {
				Integer.parseInt(value);
				return "integer";//$NON-NLS-1$
			} catch (final Exception e) {
			}
			try {
				Long.parseLong(value);
				return "long";//$NON-NLS-1$
			} catch (final Exception e) {
			}
			try {
				Float.parseFloat(value);
				return "float";//$NON-NLS-1$
			} catch (final Exception e) {
			}
			return "string";//$NON-NLS-1$
		}

		/**
		 * Returns null for elements without a namespace. Otherwise it creates one namespace node
		 * per URI under the root. The prefix comes first from the constructor map, then from a
		 * prefix already stored on the node, then from the document.
		 */
		private String handleNameSpace(final String aURI, final String prefix) {
			if (aURI.isEmpty()) {
				// we return null if the element has no namespace
				return null;
			}
			MdNode namespaceNode = root.getNodeByName(DEF_NAMESPACE, aURI);
			if (namespaceNode == null) {
				namespaceNode = MdFactoryHelper.createMdNode(DEF_NAMESPACE);
				this.root.getNode().add(namespaceNode);
				namespaceNode.setName(aURI);
			}
			String registeredPrefix = XmlStreamReverser.this.namespacePrefix.get(aURI);
			if (registeredPrefix == null) {
				String existingPrefix = namespaceNode.getAttributeValueByShortCode(PREFIX);
				if (existingPrefix != null && !existingPrefix.isEmpty()) {
					registeredPrefix = existingPrefix;// We have to preserve the given prefix
				} else {
					registeredPrefix = prefix;
					namespaceNode.setAttribute(PREFIX, prefix, false);
				}
			} else {
				namespaceNode.setAttribute(PREFIX, registeredPrefix, false);
			}
			return registeredPrefix;
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			MdNode popped = this.stack.pop();
			this.childNames.pop();
			String value = this.texts.pop().toString();
			// Whitespace-only text is ignored. The type of each occurrence's whole text is merged
			// through MATRIX with that of the earlier occurrences.
			if (!value.matches("\\s*")) {//$NON-NLS-1$
				if (popped.getAttributeValueByShortCode(TYPE) != null) {
					updateAttributeType(popped, "", value);//$NON-NLS-1$
				} else {
					popped.setAttribute(TYPE, this.computeType("", value), false);//$NON-NLS-1$
				}
			}
			if (popped != this.root) {
				// A non-root element sits inside a sequence inside its parent element, so two
				// container steps reach the parent.
				this.current = (MdNode) popped.eContainer().eContainer();
			} else {
				this.current = null;
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) throws SAXException {
			// SAX may split one text run across calls, around an entity reference for one, so
			// the chunks are gathered and the element's text is typed when it ends.
			this.texts.peek().append(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
		}

		@Override
		public void processingInstruction(final String target, final String data) throws SAXException {
		}

		@Override
		public void skippedEntity(final String name) throws SAXException {
		}
	}

	private Map<String, String> namespacePrefix;

	/**
	 * Maps namespace URIs to preferred prefixes. The map is only read, never written.
	 */
	public XmlStreamReverser(final Map<String, String> namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public MdNode reverse(final MdNode substituteContainer, final InputStream xmlInputStream) throws Exception {
		this.substituteContainer = substituteContainer;
		// Use the default (non-validating) parser
		final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// These settings keep the parser from loading external entities or the DTD, and leave
		// validation off.
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/validation", false);//$NON-NLS-1$
		// Namespace awareness makes SAX fill uri and localName, which startElement and
		// handleNameSpace rely on.
		parserFactory.setNamespaceAware(true);
		final SAXParser parser = parserFactory.newSAXParser();
		final XMLReader saxReader = parser.getXMLReader();
		// Parse the input
		final SAXReverseContentHandler handler = new SAXReverseContentHandler();
		saxReader.setContentHandler(handler);
		// The parser reads the bytes, so the document's encoding declaration (or its byte order
		// mark, else UTF-8) decides how they are decoded.
		final InputSource source = new InputSource(xmlInputStream);
		saxReader.parse(source);
		xmlInputStream.close();
		// Detaches the substitute container so the returned tree does not keep it.
		handler.root.setSubstituteContainer(null);
		return handler.root;
	}
}
