// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.TreeBuilder;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.stambia.md.Attribute;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.tech.Level;
import com.stambia.tech.Property;

/**
 * The XPath (2.0, Saxon) view of a metadata tree: the document holds the top node's element; each
 * node is an element named by its level's xmlName with the attributes name, id, position and
 * defType, its single-valued attributes as XML attributes named by the property xmlName, its
 * unbounded ones (values, refs as ids, key/value entries as key and value attributes) as child
 * elements with text, then its child nodes. A detached node is a child of its substitute
 * container. The view is a Saxon tree rebuilt when the model changes.
 * <p>
 * Results map back: a node element to its MdNode, an unbounded-value element to a new
 * org.jdom.Element with that text, the document node to the DocumentRoot (or detached top
 * node), anything else to its string value.
 */
public final class MdXPath {

	private static final Configuration CONFIG = new Configuration();

	private static final Map<String, XPathExpression> COMPILED = new LinkedHashMap<String, XPathExpression>(64, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, XPathExpression> eldest) {
			return size() > 500;
		}
	};

	private static final Map<String, Integer> NAME_CODES = new HashMap<String, Integer>();

	private MdXPath() {
	}

	/** An element of an unbounded value. */
	private static final class Value {
		final String name, text, key, value;

		Value(String name, String text, String key, String value) {
			this.name = name;
			this.text = text;
			this.key = key;
			this.value = value;
		}

		org.jdom.Element toJdom() {
			org.jdom.Element e = new org.jdom.Element(name);
			if (key != null) {
				e.setAttribute("key", key);
				e.setAttribute("value", value == null ? "" : value);
			}
			if (text != null) {
				e.setText(text);
			}
			return e;
		}
	}

	/** One built view: the Saxon document and the map between its elements and the model. */
	private static final class Snapshot {
		final DocumentInfo doc;
		final Map<NodeInfo, Object> items = new IdentityHashMap<NodeInfo, Object>();
		final Map<EObject, NodeInfo> nodes = new IdentityHashMap<EObject, NodeInfo>();

		Snapshot(DocumentInfo doc) {
			this.doc = doc;
		}

		Object map(Item i) {
			if (i instanceof NodeInfo) {
				Object o = items.get(i);
				if (o instanceof Value) {
					return ((Value) o).toJdom();
				} else if (o != null) {
					return o;
				}
			}
			return i.getStringValue();
		}
	}

	/**
	 * Kept on the top object (and on the detached trees grafted under it): holds the views built for
	 * the last sets of grafts, dropped when the model changes.
	 */
	private static final class View extends EContentAdapter {
		final EObject top;
		volatile boolean dirty;
		final Map<List<EObject>, Snapshot> snapshots = new LinkedHashMap<List<EObject>, Snapshot>(8, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<List<EObject>, Snapshot> eldest) {
				if (size() <= 8) {
					return false;
				}
				for (EObject g : eldest.getKey()) {
					if (!isGraft(g, eldest.getKey()) && !EcoreUtil.isAncestor(top, g)) {
						g.eAdapters().remove(View.this);
					}
				}
				return true;
			}
		};

		View(EObject top) {
			this.top = top;
		}

		private boolean isGraft(EObject g, List<EObject> except) {
			for (List<EObject> key : snapshots.keySet()) {
				if (key != except && key.contains(g)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void notifyChanged(Notification n) {
			super.notifyChanged(n);
			// A substitute container only matters through the grafts, which key the views.
			if (!n.isTouch() && n.getFeature() != MdPackage.eINSTANCE.getMdNode_SubstituteContainer()) {
				dirty = true;
			}
		}
	}

	// ---- evaluation

	/** All items of the result, mapped back to the model. */
	public static synchronized List<Object> evaluate(EObject context, String xpath) throws XPathExpressionException {
		Snapshot s = snapshot(context);
		List<Object> result = new ArrayList<Object>();
		try {
			SequenceIterator it = iterate(s, context, xpath);
			for (Item i; (i = it.next()) != null;) {
				result.add(s.map(i));
			}
		} catch (XPathException e) {
			throw error(xpath, e);
		}
		return result;
	}

	/** String values of all items of the result. */
	public static synchronized List<String> evaluateStrings(EObject context, String xpath) throws XPathExpressionException {
		Snapshot s = snapshot(context);
		List<String> result = new ArrayList<String>();
		try {
			SequenceIterator it = iterate(s, context, xpath);
			for (Item i; (i = it.next()) != null;) {
				result.add(i.getStringValue());
			}
		} catch (XPathException e) {
			throw error(xpath, e);
		}
		return result;
	}

	/** String value of the first item of the result, or null when it is empty. */
	public static synchronized String evaluateString(EObject context, String xpath) throws XPathExpressionException {
		Snapshot s = snapshot(context);
		try {
			Item i = iterate(s, context, xpath).next();
			return i == null ? null : i.getStringValue();
		} catch (XPathException e) {
			throw error(xpath, e);
		}
	}

	/** Effective boolean value of the result. */
	public static synchronized boolean evaluateBoolean(EObject context, String xpath) throws XPathExpressionException {
		Snapshot s = snapshot(context);
		try {
			XPathExpression e = compile(xpath);
			return e.effectiveBooleanValue(e.createDynamicContext(contextNode(s, context)));
		} catch (XPathException e) {
			throw error(xpath, e);
		}
	}

	/** The context object's node in the view (its element, or the document for a DocumentRoot). */
	public static synchronized NodeInfo nodeInfo(EObject context) {
		try {
			return contextNode(snapshot(context), context);
		} catch (XPathExpressionException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static NodeInfo contextNode(Snapshot s, EObject context) {
		NodeInfo n = s.nodes.get(context);
		return n == null ? s.doc : n;
	}

	private static SequenceIterator iterate(Snapshot s, EObject context, String xpath) throws XPathException {
		XPathExpression e = compile(xpath);
		return e.iterate(e.createDynamicContext(contextNode(s, context)));
	}

	private static XPathExpression compile(String xpath) throws XPathException {
		if (xpath == null) {
			throw new XPathException("No XPath expression");
		}
		XPathExpression e = COMPILED.get(xpath);
		if (e == null) {
			e = new XPathEvaluator(CONFIG).createExpression(xpath);
			COMPILED.put(xpath, e);
		}
		return e;
	}

	private static XPathExpressionException error(String xpath, XPathException e) {
		XPathExpressionException x = new XPathExpressionException("XPath " + xpath + ": " + e.getMessage());
		x.initCause(e);
		return x;
	}

	// ---- the view

	private static Snapshot snapshot(EObject context) throws XPathExpressionException {
		// Walks up containers and substitute containers; each detached tree passed on the way is
		// grafted under its substitute container.
		List<EObject> grafts = new ArrayList<EObject>();
		EObject top = context;
		while (true) {
			if (top.eContainer() != null) {
				top = top.eContainer();
				continue;
			}
			EObject s = top instanceof MdNode ? ((MdNode) top).getSubstituteContainer() : null;
			if (s == null || grafts.contains(top) || EcoreUtil.isAncestor(top, s)) {
				break;
			}
			grafts.add(top);
			top = s;
		}
		View v = null;
		for (Adapter a : top.eAdapters()) {
			if (a instanceof View && ((View) a).top == top) {
				v = (View) a;
			}
		}
		if (v == null) {
			v = new View(top);
			top.eAdapters().add(v);
		}
		if (v.dirty) {
			v.dirty = false;
			v.snapshots.clear();
		}
		Snapshot snapshot = v.snapshots.get(grafts);
		if (snapshot == null) {
			for (EObject g : grafts) {
				if (!g.eAdapters().contains(v)) {
					g.eAdapters().add(v);
				}
			}
			try {
				snapshot = build(top, grafts);
			} catch (XPathException e) {
				XPathExpressionException x = new XPathExpressionException("Cannot build the XPath view: " + e.getMessage());
				x.initCause(e);
				throw x;
			}
			v.snapshots.put(grafts, snapshot);
		}
		return snapshot;
	}

	private static Snapshot build(EObject top, List<EObject> grafts) throws XPathException {
		Map<EObject, List<EObject>> byParent = new IdentityHashMap<EObject, List<EObject>>();
		for (EObject g : grafts) {
			byParent.computeIfAbsent(((MdNode) g).getSubstituteContainer(), k -> new ArrayList<EObject>()).add(g);
		}
		TreeBuilder b = new TreeBuilder();
		b.setPipelineConfiguration(CONFIG.makePipelineConfiguration());
		b.open();
		b.startDocument(0);
		List<Object> order = new ArrayList<Object>();
		if (top instanceof DocumentRoot) {
			if (((DocumentRoot) top).getNode() != null) {
				emit(b, ((DocumentRoot) top).getNode(), byParent, order);
			}
			for (EObject g : byParent.getOrDefault(top, Collections.emptyList())) {
				emit(b, (MdNode) g, byParent, order);
			}
		} else if (top instanceof MdNode) {
			emit(b, (MdNode) top, byParent, order);
		}
		b.endDocument();
		b.close();
		Snapshot s = new Snapshot((DocumentInfo) b.getCurrentRoot());
		s.items.put(s.doc, top);
		AxisIterator it = s.doc.iterateAxis(Axis.DESCENDANT, NodeKindTest.ELEMENT);
		int i = 0;
		for (Item n; (n = it.next()) != null;) {
			Object o = order.get(i++);
			s.items.put((NodeInfo) n, o);
			if (o instanceof EObject) {
				s.nodes.put((EObject) o, (NodeInfo) n);
			}
		}
		return s;
	}

	private static void emit(TreeBuilder b, MdNode node, Map<EObject, List<EObject>> grafts, List<Object> order)
			throws XPathException {
		b.startElement(nameCode(elementName(node)), StandardNames.XS_UNTYPED, 0, 0);
		order.add(node);
		Set<String> seen = new HashSet<String>();
		attribute(b, seen, "name", node.getName());
		attribute(b, seen, "id", node.getId());
		attribute(b, seen, "position", node.getPosition() == null ? null : node.getPosition().toString());
		attribute(b, seen, "defType", node.getDefType());
		List<Value> values = new ArrayList<Value>();
		MdPackage md = MdPackage.eINSTANCE;
		for (Attribute a : node.getAttribute()) {
			Property p = a.getTechProperty();
			String name = xmlName(p != null ? p.getXmlName() : shortCode(a.getDefType()));
			if (name == null) {
				continue;
			}
			boolean many = p != null && (p.isUnbounded() || p.isKeyValue());
			if (many || a.eIsSet(md.getAttribute_Values()) || a.eIsSet(md.getAttribute_Refs()) || a.eIsSet(md.getAttribute_ValueEntry())) {
				int before = values.size();
				for (String v : a.getValues()) {
					values.add(new Value(name, v, null, null));
				}
				for (EObject r : a.getRefs()) {
					values.add(new Value(name, refText(r), null, null));
				}
				for (Map.Entry<String, String> e : a.getValueEntry()) {
					values.add(new Value(name, null, e.getKey(), e.getValue()));
				}
				if (values.size() == before && a.getStringValue() != null) {
					values.add(new Value(name, a.getStringValue(), null, null));
				}
			} else {
				attribute(b, seen, name, a.getRef() != null ? refText(a.getRef()) : a.getValue());
			}
		}
		b.startContent();
		for (Value v : values) {
			b.startElement(nameCode(v.name), StandardNames.XS_UNTYPED, 0, 0);
			order.add(v);
			if (v.key != null) {
				b.attribute(nameCode("key"), StandardNames.XS_UNTYPED_ATOMIC, v.key, 0, 0);
				b.attribute(nameCode("value"), StandardNames.XS_UNTYPED_ATOMIC, v.value == null ? "" : v.value, 0, 0);
			}
			b.startContent();
			if (v.text != null) {
				b.characters(v.text, 0, 0);
			}
			b.endElement();
		}
		for (MdNode c : node.getNode()) {
			emit(b, c, grafts, order);
		}
		for (EObject g : grafts.getOrDefault(node, Collections.emptyList())) {
			emit(b, (MdNode) g, grafts, order);
		}
		b.endElement();
	}

	private static void attribute(TreeBuilder b, Set<String> seen, String name, String value) throws XPathException {
		if (value != null && seen.add(name)) {
			b.attribute(nameCode(name), StandardNames.XS_UNTYPED_ATOMIC, value, 0, 0);
		}
	}

	private static int nameCode(String localName) {
		Integer code = NAME_CODES.get(localName);
		if (code == null) {
			code = CONFIG.getNamePool().allocate("", "", localName);
			NAME_CODES.put(localName, code);
		}
		return code;
	}

	private static String refText(EObject r) {
		if (r instanceof MdNode && !r.eIsProxy() && ((MdNode) r).getId() != null) {
			return ((MdNode) r).getId();
		}
		return EcoreUtil.getURI(r).toString();
	}

	private static String elementName(MdNode node) {
		Level l = node.getLevel();
		String name = xmlName(l != null && l.getXmlName() != null && !l.getXmlName().isEmpty() ? l.getXmlName()
				: shortCode(node.getDefType()));
		return name == null ? "node" : name;
	}

	private static String shortCode(String defType) {
		return defType == null ? null : defType.substring(defType.lastIndexOf('.') + 1);
	}

	/** The name made a valid XML name, or null for none. */
	private static String xmlName(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		if (!Character.isLetter(b.charAt(0)) && b.charAt(0) != '_') {
			b.insert(0, '_');
		}
		return b.toString();
	}
}
