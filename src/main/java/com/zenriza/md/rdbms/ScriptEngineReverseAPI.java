/*
 * Runs scripts over metadata trees. reverseWithScript walks each result node and its descendants
 * depth-first, and each ReverseScript whose levels hold the node's def type runs on it, with
 * __node__ bound to a NodeWrapper and __connection__ to its JDBC connection. The wrapper is the
 * script's handle for attributes, XPath, child nodes and XML conversion, beside the real node that
 * lookups refer to.
 */
package com.zenriza.md.rdbms;

import com.zenriza.engine.common.scripting.StbScriptEngineManager;
import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.Util;
import com.stambia.md.presentation.MdEditorPlugin;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Level;
import com.stambia.tech.Property;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.ecore.EObject;

class ScriptEngineReverseAPI {
	/**
	 * Selects how addStringAttribute looks up properties for a type string: by reverse code, which
	 * may give several properties, or by code, display name or XML name.
	 */
	enum ATTRIBUTE_MATCH_MODE {
		ADD_ATTRIBUTE_REVERSE_MODE, ADD_ATTRIBUTE_CODE_MODE, ADD_ATTRIBUTE_DISPLAY_MODE, ADD_ATTRIBUTE_XML_NAME_MODE
	}

	public static final class ReverseScript {
		public List<String> levels = new ArrayList<>();
		public String language;
		public String script;
		MdNode realNode;
		Connection jdbcConnection;
		ScriptEngine engine;

		/**
		 * @param realNode
		 * @param jdbcConnection
		 */
		public ReverseScript(MdNode realNode, Connection jdbcConnection) {
			super();
			this.realNode = realNode;
			this.jdbcConnection = jdbcConnection;
		}

		void init(MdNode node) {
			// The engine is looked up by language only on the first run; later runs of the same
			// ReverseScript reuse it and only replace the two bindings.
			if (engine == null) {
				StbScriptEngineManager sem = new StbScriptEngineManager(ScriptEngineReverseAPI.class.getClassLoader());
				engine = sem.getEngineByName(language);
			}
			Bindings bindings = engine.getContext().getBindings(ScriptContext.ENGINE_SCOPE);
			NodeWrapper nw = new NodeWrapper(realNode);
			nw.node = node;
			bindings.put("__node__", nw); //$NON-NLS-1$
			bindings.put("__connection__", jdbcConnection); //$NON-NLS-1$
		}

		void execute(MdNode node) throws ScriptException {
			init(node);
			engine.eval(script);
		}
	}

	public static final class NodeWrapper {
		MdNode node;
		MdNode realNode;

		public NodeWrapper(MdNode realNode) {
			super();
			this.realNode = realNode;
		}

		/**
		 * The code is matched against property XML names; returning this lets a script chain
		 * calls.
		 */
		public NodeWrapper setAttributeValue(String code, String value) {
			addStringAttribute(node, value, code, ATTRIBUTE_MATCH_MODE.ADD_ATTRIBUTE_XML_NAME_MODE);
			return this;
		}

		/**
		 * Each attribute of the real node is copied onto the visited node, with its def type
		 * matched as a property code.
		 */
		public void copyAttributes() {
			for (Attribute attribute : realNode.getAttribute()) {
				addStringAttribute(node, attribute.getValue(), attribute.getDefType(), ATTRIBUTE_MATCH_MODE.ADD_ATTRIBUTE_CODE_MODE);
			}
		}

		public String evaluateXpath(String expression) throws XPathExpressionException {
			EObject oldSubstitute = null;
			try {
				if (node.eContainer() == null) {
					// a detached node is evaluated as if it were inside the real node's container
					oldSubstitute = node.getSubstituteContainer();

					node.setSubstituteContainer(realNode.eContainer());
				}
				return node.evaluate(expression);
			} finally {
				// For a detached node, this puts back the substitute container it had before the
				// call.
				node.setSubstituteContainer(oldSubstitute);

			}
		}

		public String evaluateXpathOnRealNode(String expression) throws XPathExpressionException {
			return realNode.evaluate(expression);
		}

		public NodeWrapper reverseWithXml(InputStream xmlStream) throws Exception {
			Xml2MdConverter xm = new Xml2MdConverter();
			xm.convert(xmlStream, node, node.getLevel());
			return this;
		}

		public NodeWrapper getParent() {
			NodeWrapper nw = new NodeWrapper(realNode);
			nw.node = (MdNode) node.eContainer();
			return nw;
		}

		/**
		 * The new child is appended to the visited node, and its wrapper is returned so a script
		 * can fill it further.
		 */
		public NodeWrapper createNode(String level, String name) {
			MdNode mdnode = MdFactoryHelper.createMdNode(level);
			node.getNode().add(mdnode);
			mdnode.setName(name);
			NodeWrapper nw = new NodeWrapper(realNode);
			nw.node = mdnode;
			return nw;
		}

		private void addStringAttribute(MdNode targetNode, String value, String type, ATTRIBUTE_MATCH_MODE mode) {
			if (targetNode == null) {
				return;
			}

			Level internalLevel = targetNode.getLevel(realNode.getSubstituteResource());
			// A null value or type adds nothing; a null target node was already turned away before
			// its level was read.
			if (value == null || type == null) {
				return;
			}
			List<Property> props = null;
			Property property = null;
			if (internalLevel != null) {
				switch (mode) {
					case ADD_ATTRIBUTE_REVERSE_MODE:
						props = Util.getPropertyByReverseCode(internalLevel, type);
						break;
					case ADD_ATTRIBUTE_CODE_MODE:
						property = Util.getPropertyByCode(internalLevel, type);
						break;
					case ADD_ATTRIBUTE_DISPLAY_MODE:
						property = Util.getPropertyByDisplayName(internalLevel, type);
						break;
					case ADD_ATTRIBUTE_XML_NAME_MODE:
						property = Util.getPropertyByXmlName(internalLevel, type);
						break;
					default:
						break;
				}
			}
			// Modes other than reverse give at most one property, wrapped in a list so one loop
			// serves all modes; with no level or no match, the list is empty and nothing is added.
			if (props == null) {
				props = new ArrayList<>();
				if (property != null)
					props.add(property);
			}

			for (Property prop : props) {
				Attribute attr = targetNode.getAttributeByFullCode(prop.getFullCode());
				if (attr == null) {
					attr = MdFactory.eINSTANCE.createAttribute();
					attr.setDefType(prop.getFullCode());
					targetNode.getAttribute().add(attr);
				}
				// Unbounded properties collect values, so setting the same code twice leaves two
				// values; on a bounded property, the second value replaces the first.
				if (prop.isUnbounded()) {
					attr.getValues().add(value);
				} else {
					attr.setValue(value);
				}
			}
		}
	}

	public void reverseWithScript(List<ReverseScript> queryScript, List<MdNode> result) throws Exception {
		try {
			// A ScriptException ends the whole walk, leaving later nodes unvisited, and is only
			// logged as a warning; other exceptions reach the caller.
			if (!queryScript.isEmpty()) {
				for (MdNode node : result) {
					visitMdNodeForScriptReverse(node, queryScript);
				}
			}
		} catch (ScriptException e) {
			MdEditorPlugin.getPlugin().getLog().warn(Messages.ScriptEngineReverseAPI_4, e);
		}
	}

	private void visitMdNodeForScriptReverse(MdNode current, List<ReverseScript> queryScript) throws Exception {
		for (ReverseScript rs : queryScript) {
			if (rs.levels.contains(current.getDefType())) {
				rs.execute(current);
			}
		}
		// Children are visited after the scripts have run on their parent, so nodes a script adds
		// with createNode are visited as well.
		for (MdNode child : current.getNode()) {
			visitMdNodeForScriptReverse(child, queryScript);
		}
	}

	public ScriptEngineReverseAPI() {
	}
}
