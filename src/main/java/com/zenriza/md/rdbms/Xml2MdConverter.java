/*
 * Converts XML text into a tree of MdNode objects shaped by a Tech's Level and Property
 * definitions, and serializes an MdNode tree back to XML text. In convert, a SAX handler moves a
 * cursor down when an element matches a level and back up at its end tag. It records XML
 * attributes and property child elements as Attribute objects, and reports unexpected input as
 * Problem entries instead of failing. References written as XML attributes are collected during
 * parsing and resolved afterwards against ids gathered in idMap. Both maps belong to the converter
 * instance and are kept across convert calls.
 */
package com.zenriza.md.rdbms;

import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.PropertyType;
import com.stambia.tech.Tech;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.UnfailingIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class Xml2MdConverter {

	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * A parse message with its column and line, both -1 when the parser supplied no locator.
	 */
	class Problem {
		String message;
		int column;
		int line;

		public Problem(String message) {
			this(message, -1, -1);
		}

		public Problem(String message, int column, int line) {
			this.message = message;
			this.column = column;
			this.line = line;
		}
	}

	class EventHandler implements ContentHandler {

		Tech tech = null;
		MdNode currentNode = null;
		MdNode rootNode = null;
		Level currentLevel = null;
		Level rootLevel = null;
		Attribute currentAttribute = null;
		StringBuilder tagContentBuffer = null;
		Locator locator;
		List<Problem> problems = new ArrayList<>();
		/**
		 * Names of start tags that were ignored, so their end tags can be consumed without moving
		 * the cursor; only the top entry is compared against each end tag.
		 */
		Deque<String> skippedElements = new ArrayDeque<>();

		MdNode substituteContainer = null;

		EventHandler(MdNode substituteContainer, Level rootLevel) {
			// The Tech is the container of the root level, and every level lookup searches its
			// levels.
			tech = (Tech) rootLevel.eContainer();
			this.rootLevel = rootLevel;
			this.substituteContainer = substituteContainer;
		}

		private void addProblem(String message) {
			if (locator != null) {
				problems.add(new Problem(message, locator.getColumnNumber(), locator.getLineNumber()));
			} else {
				problems.add(new Problem(message));
			}
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// An element becomes a node only if its local name matches a level's XML name and that
			// level lists the current level's code among its parents.
			Level lvl = findLevel(localName);
			if (lvl != null) {
				if (null != currentLevel) {
					if (!lvl.getParent().contains(currentLevel.getCode())) {
						// the level may not be nested in the current level: handle the element as a property
						lvl = null;
					}
				}
			}
			boolean createdNode = false;
			if (lvl != null) {
				MdNode node = MdFactory.eINSTANCE.createMdNode();
				node.setDefType(lvl.getCode());
				// Until the root exists, elements of other levels are skipped, but their children
				// are still examined, so the root-level element may sit deeper in the document.
				if (rootNode == null) {
					if (rootLevel != lvl) {
						skippedElements.push(localName);
						return;
					}
					rootNode = node;
					rootNode.setSubstituteContainer(substituteContainer);
				}
				if (currentNode != null) {
					currentNode.getNode().add(node);
				}
				currentNode = node;
				currentLevel = lvl;
				createdNode = true;
				String id = null;
				// XML attributes that match a property of the level become Attribute objects;
				// name, defType, id and position get special handling, and anything else is
				// reported.
				for (int i = 0; i < atts.getLength(); i++) {
					String attName = atts.getLocalName(i);
					String attValue = atts.getValue(i);
					Property prop = findProp(attName, lvl);
					if (prop == null) {
						// When the level has no names, a name attribute falls through to the
						// reported-problem branch.
						if (lvl.isHasName() && attName.equals("name")) {
							node.setName(attValue);
						} else if (attName.equals("defType")) {
							// ignore
						} else if (attName.equals("id")) {
							id = attValue;
						} else if (attName.equals("position")) {
							try {
								// The position is parsed as a long; a non-numeric value is only
								// logged at debug level and leaves the position unset.
								node.setPosition(BigInteger.valueOf(Long.valueOf(attValue)));
							} catch (Exception ex) {
								logger.debug("unexpected", ex); //$NON-NLS-1$
							}
						} else {
							addProblem(NLS.bind(Messages.Xml2MdConverter_4, attName, lvl.getCode()));
						}
					} else if (!prop.isUnbounded()) {
						Attribute att = currentNode.getAttributeByShortCode(prop.getCode());
						if (att != null) {
							addProblem(NLS.bind(Messages.Xml2MdConverter_6, attName, lvl.getCode()));
						} else {
							att = MdFactory.eINSTANCE.createAttribute();
							currentNode.getAttribute().add(att);
							// The defType has the form levelCode.propertyCode, the same form used
							// for property elements below.
							att.setDefType(currentLevel.getCode() + "." + prop.getCode());
							if (prop.getType() == PropertyType.REFERENCE) {
								// Reference values are resolved only after parsing, because the
								// target's id may appear later in the document.
								addAttributeToResolve(att, attValue);
							} else {
								att.setValue(attValue);
							}
						}
					} else {
						addProblem(NLS.bind(Messages.Xml2MdConverter_9, attName, lvl.getCode()));
					}
				}
				if (createdNode && id != null) {
					idMap.put(id, currentNode);
				}
				return;
			}
			boolean handled = false;
			// A non-level element is read as a property of the current level, and only unbounded
			// properties may appear as child elements.
			Property p = currentLevel != null ? findProp(localName, currentLevel) : null;
			if (p != null) {
				if (p.isUnbounded()) {
					// Repeated elements for the same property share one Attribute and add to its
					// values.
					Attribute att = currentNode.getAttributeByShortCode(p.getCode());
					if (att == null) {
						att = MdFactory.eINSTANCE.createAttribute();
						att.setDefType(currentLevel.getCode() + "." + p.getCode());
						currentNode.getAttribute().add(att);
					}
					// Key-value properties take key and value from the element's XML attributes;
					// any text in the element is still added in endElement.
					if (p.isKeyValue()) {
						String valueKey = null;
						String value = null;
						for (int i = 0; i < atts.getLength(); i++) {
							if (atts.getLocalName(i).equals("key")) {
								valueKey = atts.getValue(i);
							} else if (atts.getLocalName(i).equals("value")) {
								value = atts.getValue(i);
							}
						}
						if (p.getType() == PropertyType.REFERENCE) {
							// the reference is the element's text, read at its end tag
							currentAttribute = att;
						} else {
							att.getValueEntry().put(valueKey, value);
							currentAttribute = att;
						}
					} else {
						// a reference, like a value, is the element's text, read at its end tag
						currentAttribute = att;
					}
					handled = true;
				} else {
					addProblem(NLS.bind(Messages.Xml2MdConverter_15, p.getCode(), currentLevel.getCode()));
				}
			} else {
				addProblem(NLS.bind(Messages.Xml2MdConverter_18, localName));
			}
			// Elements that were neither a node nor a property are pushed so their end tag is
			// ignored.
			if (!handled) {
				skippedElements.push(localName);
			}
		}

		private Property findProp(String attName, Level lvl) {
			for (Property p : lvl.getAttribute()) {
				if (attName.equals(p.getXmlName())) {
					return p;
				}
			}
			return null;
		}

		private Level findLevel(String localName) {
			for (Level l : tech.getLevel()) {
				if (l.getXmlName().equals(localName)) {
					return l;
				}
			}
			return null;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (!skippedElements.isEmpty() && localName.equals(skippedElements.peek())) {
				skippedElements.pop();
				return;
			}
			if (currentAttribute != null) {
				if (tagContentBuffer != null) {
					// Reference text becomes an unresolved proxy node; text without '#' gets one
					// prepended, so "abc" becomes the fragment-only URI "#abc".
					if (currentAttribute.getTechProperty().getType() == PropertyType.REFERENCE) {
						MdNode node = MdFactory.eINSTANCE.createMdNode();
						String s = tagContentBuffer.toString();
						if (!s.contains("#")) {
							s = "#" + s;
						}
						((InternalEObject) node).eSetProxyURI(URI.createURI(s));
						currentAttribute.getRefs().add(node);
					} else {
						currentAttribute.getValues().add(tagContentBuffer.toString());
					}
					// The buffer is reset so the next element's text starts fresh.
					tagContentBuffer = null;
				}
				currentAttribute = null;
				// the end of a property element leaves the current node as it is
				return;
			}
			if (currentNode != null) {
				// Moving up uses the EMF container; at the root there is none, so currentNode
				// becomes null while currentLevel keeps its value.
				currentNode = (MdNode) currentNode.eContainer();
				if (currentNode != null) {
					currentLevel = currentNode.getLevel();
				}
			}
			// Text directly inside a level element is not stored and is reported instead.
			if (tagContentBuffer != null) {
				addProblem(Messages.Xml2MdConverter_22 + localName);
				tagContentBuffer = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Whitespace-only chunks before any content are dropped, so indentation does not start
			// a buffer; once a buffer exists, every following chunk is appended because SAX may
			// split one text run into several calls.
			if (tagContentBuffer == null) {
				String s = new String(ch, start, length);
				if (s.matches("\\s*")) {
					return;
				}
				tagContentBuffer = new StringBuilder();
			}
			tagContentBuffer.append(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}
	}

	/**
	 * Maps id attribute values to their nodes, filled during parsing and read when references are
	 * resolved.
	 */
	Map<String, MdNode> idMap = new HashMap<>();
	/**
	 * Reference attributes mapped to the raw id strings they point at.
	 */
	Map<Attribute, List<String>> attributeRefToResolve = new HashMap<>();

	SAXParserFactory parserFactory = SAXParserFactory.newInstance();

	/**
	 * External entities and DTD loading are disabled, validation is off, and namespace awareness
	 * makes getLocalName return names without prefixes.
	 */
	public Xml2MdConverter() throws Exception {
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parserFactory.setFeature("http://xml.org/sax/features/validation", false);
		parserFactory.setNamespaceAware(true);

	}

	private void addAttributeToResolve(Attribute att, String nodeId) {
		// One attribute may gather several target ids.
		attributeRefToResolve.computeIfAbsent(att, k -> new ArrayList<>()).add(nodeId);
	}

	public class Result {
		private List<Problem> problems;
		private MdNode result;

		public Result(List<Problem> problems, MdNode result) {
			this.problems = problems;
			this.result = result;
		}

		public List<Problem> getProblems() {
			return problems;
		}

		public MdNode getResult() {
			return result;
		}
	}

	/**
	 * Parses the stream with a fresh handler, then resolves each collected reference. Relative
	 * ones are looked up in idMap, and absolute ones become proxies. The result carries the
	 * handler's problems and the root node, which is null when no root-level element was found.
	 */
	public Result convert(InputStream xmlStream, MdNode substituteContainer, Level level) throws Exception {
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();
		EventHandler handler = new EventHandler(substituteContainer, level);
		saxReader.setContentHandler(handler);
		saxReader.parse(new InputSource(xmlStream));
		for (Attribute att : attributeRefToResolve.keySet()) {
			List<String> l = attributeRefToResolve.get(att);
			Property prop = att.getTechProperty();
			// Only reference-typed attributes are ever registered here, which the assertion
			// checks.
			Assert.isTrue(prop.getType() == PropertyType.REFERENCE);
			if (l != null) {
				for (String s : l) {
					// Same prefixing as for element text: "abc" becomes "#abc", a relative URI.
					if (!s.contains("#")) {
						s = "#" + s;
					}
					URI uri = URI.createURI(s);
					MdNode n = null;
					// For a relative URI, the fragment goes through CacheHelper.extractEltID
					// before the idMap lookup; an unknown id leaves the reference unset without a
					// problem entry.
					if (uri.isRelative()) {
						String ID = CacheHelper.extractEltID(uri.fragment());
						n = idMap.get(ID);
					} else {
						MdNode ref = MdFactory.eINSTANCE.createMdNode();
						((InternalEObject) ref).eSetProxyURI(uri);
						n = ref;
					}
					if (n != null) {
						if (prop.isUnbounded()) {
							att.getRefs().add(n);
						} else {
							att.setRef(n);
						}
					}
				}
			}
		}
		return new Result(handler.problems, handler.rootNode);
	}

	/**
	 * Serializes the node's Saxon wrapper as indented XML in the given encoding and returns it as
	 * a string.
	 */
	public static String convertMd2XMLString(MdNode node, String encoding) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		StreamResult rs = new StreamResult(bos);
		Properties p = new Properties();
		p.setProperty("method", "xml"); //$NON-NLS-1$ //$NON-NLS-2$
		p.setProperty("encoding", encoding); //$NON-NLS-1$
		p.setProperty("indent", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
		p.setProperty("media-type", "text"); //$NON-NLS-1$
		NodeInfo doc = node.getNodeWrapper();
		Configuration config = doc.getConfiguration();
		SerializerFactory sf = config.getSerializerFactory();
		PipelineConfiguration pipe = config.makePipelineConfiguration();
		Receiver receiver = null;
		TreeReceiver tr = null;
		try {
			receiver = sf.getReceiver(rs, pipe, p);
			tr = new TreeReceiver(receiver);
			tr.open();
			// The iterator yields the single document node, so the loop appends it once.
			UnfailingIterator iterator = SingletonIterator.makeIterator(doc);
			Item item;
			while ((item = iterator.next()) != null) {
				tr.append(item, 0, 0);
			}
		} finally {
			// Closing in finally ends the receiver's output even when appending throws.
			if (tr != null) {
				tr.close();
			}
		}
		// The bytes are decoded with the same encoding the serializer wrote them in.
		return new String(bos.toByteArray(), encoding);
	}
}
