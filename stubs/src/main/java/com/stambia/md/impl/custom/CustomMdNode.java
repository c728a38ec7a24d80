// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl.custom;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.NodeInfo;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.impl.MdNodeImpl;
import com.stambia.md.util.MdXPath;
import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.Tech;
import com.stambia.tech.XpathExpression;

/** A node of a metadata file: lookups, edits through the editing domain, XPath evaluation. */
public class CustomMdNode extends MdNodeImpl {

	public CustomMdNode() {
		super();
	}

	/** The node's container, else its substitute container: its parent in the XPath view. */
	public static EObject viewParent(EObject o) {
		if (o.eContainer() != null) {
			return o.eContainer();
		}
		return o instanceof MdNode ? ((MdNode) o).getSubstituteContainer() : null;
	}

	// ---- levels

	@Override
	public Level getLevel() {
		Level l = basicGetLevel();
		if (l == null || !l.getCode().equals(getDefType())) {
			l = Tech.findLevel(getDefType());
			if (l != null) {
				basicSetLevel(l);
			}
		}
		return l;
	}

	/** Technologies are global to the stand-in: the resource gives no other level. */
	@Override
	public Level getLevel(Resource resource) {
		return getLevel();
	}

	@Override
	public List<Level> getChildrenLevel() {
		return Tech.findChildrenLevels(getDefType());
	}

	@Override
	public Property getPropertyByShortCode(String shortCode) {
		Level l = getLevel();
		return l == null ? null : l.getAttributeByShortCode(shortCode);
	}

	@Override
	public XpathExpression getXPathExpression(String name) {
		Level l = getLevel();
		return l == null ? null : l.getExpression(name);
	}

	// ---- attributes

	@Override
	public Attribute getAttributeByCode(String fullCode) {
		for (Attribute a : getAttribute()) {
			if (Objects.equals(fullCode, a.getDefType())) {
				return a;
			}
		}
		return null;
	}

	@Override
	public Attribute getAttributeByFullCode(String fullCode) {
		return getAttributeByCode(fullCode);
	}

	@Override
	public Attribute getAttributeByShortCode(String shortCode) {
		Attribute a = getAttributeByCode(getDefType() + "." + shortCode);
		if (a == null) {
			for (Attribute b : getAttribute()) {
				if (b.getDefType() != null && b.getDefType().endsWith("." + shortCode)) {
					return b;
				}
			}
		}
		return a;
	}

	@Override
	public Attribute getAttributeByXmlName(String xmlName) {
		Level l = getLevel();
		Property p = l == null ? null : l.getAttributeByXmlName(xmlName);
		return p == null ? getAttributeByShortCode(xmlName) : getAttributeByCode(p.getFullCode());
	}

	@Override
	public String getAttributeValueByShortCode(String shortCode) {
		Attribute a = getAttributeByShortCode(shortCode);
		return a == null ? null : a.getStringValue();
	}

	@Override
	public void setAttribute(String shortCode, String value, boolean withTransaction) {
		if (withTransaction && domain() != null) {
			execute(setAttributeCommand(shortCode, value));
			return;
		}
		Attribute a = getAttributeByShortCode(shortCode);
		if (value == null) {
			if (a != null) {
				getAttribute().remove(a);
			}
		} else if (a == null) {
			a = MdFactory.eINSTANCE.createAttribute();
			a.setDefType(getDefType() + "." + shortCode);
			a.setValue(value);
			getAttribute().add(a);
		} else {
			a.setValue(value);
		}
	}

	@Override
	public Command setAttributeCommand(String shortCode, Object value) {
		EditingDomain domain = domain();
		String v = value == null ? null : String.valueOf(value);
		Attribute a = getAttributeByShortCode(shortCode);
		if (a == null) {
			if (v == null) {
				return new CompoundCommand();
			}
			a = MdFactory.eINSTANCE.createAttribute();
			a.setDefType(getDefType() + "." + shortCode);
			a.setValue(v);
			return new AddCommand(domain, this, MdPackage.eINSTANCE.getMdNode_Attribute(), a);
		}
		if (v == null) {
			return new RemoveCommand(domain, this, MdPackage.eINSTANCE.getMdNode_Attribute(), a);
		}
		if (v.equals(a.getValue())) {
			return new CompoundCommand();
		}
		return new SetCommand(domain, a, MdPackage.eINSTANCE.getAttribute_Value(), v);
	}

	// ---- edits through the editing domain

	private EditingDomain domain() {
		return TransactionUtil.getEditingDomain(getSubstituteResource());
	}

	/** Runs the command on the editing domain's stack, or directly when the node has none. */
	private void execute(Command command) {
		EditingDomain domain = domain();
		if (domain != null) {
			domain.getCommandStack().execute(command);
		} else if (command.canExecute()) {
			command.execute();
		}
	}

	private void set(EStructuralFeature feature, Object value) {
		execute(new SetCommand(domain(), this, feature, value));
	}

	@Override
	public void setDefTypeWithTransaction(String value) {
		set(MdPackage.eINSTANCE.getMdNode_DefType(), value);
	}

	@Override
	public void setPositionWithTransaction(BigInteger value) {
		set(MdPackage.eINSTANCE.getMdNode_Position(), value);
	}

	@Override
	public Resource getSubstituteResource() {
		for (EObject o = this; o != null; o = viewParent(o)) {
			if (o.eResource() != null) {
				return o.eResource();
			}
		}
		return null;
	}

	// ---- children

	@Override
	public List<MdNode> getNodeByCode(String defType) {
		List<MdNode> result = new ArrayList<MdNode>();
		for (MdNode n : getNode()) {
			if (Objects.equals(defType, n.getDefType())) {
				result.add(n);
			}
		}
		return result;
	}

	@Override
	public MdNode getNodeByName(String defType, String name) {
		for (MdNode n : getNode()) {
			if (Objects.equals(defType, n.getDefType()) && Objects.equals(name, n.getName())) {
				return n;
			}
		}
		return null;
	}

	@Override
	public MdNode getNodeByPosition(String defType, int position) {
		List<MdNode> nodes = new ArrayList<MdNode>(getNodeByCode(defType));
		nodes.sort(MdNode::compare);
		return position >= 0 && position < nodes.size() ? nodes.get(position) : null;
	}

	@Override
	public MdNode getPreviousNode() {
		if (eContainer() instanceof MdNode) {
			List<MdNode> siblings = ((MdNode) eContainer()).getNode();
			int i = siblings.indexOf(this);
			return i > 0 ? siblings.get(i - 1) : null;
		}
		return null;
	}

	@Override
	public MdNode copy(int depth) {
		if (depth > 1) {
			return EcoreUtil.copy(this);
		}
		MdNode copy = (MdNode) MdFactory.eINSTANCE.create(eClass());
		copy.setName(getName());
		copy.setDefType(getDefType());
		copy.setId(getId());
		copy.setPosition(getPosition());
		copy.setSubstituteContainer(getSubstituteContainer());
		copy.getAttribute().addAll(EcoreUtil.copyAll(getAttribute()));
		return copy;
	}

	@Override
	public int compare(MdNode other) {
		BigInteger p1 = getPosition(), p2 = other.getPosition();
		if (p1 != null && p2 != null && p1.compareTo(p2) != 0) {
			return p1.compareTo(p2);
		}
		if (p1 == null != (p2 == null)) {
			return p1 == null ? 1 : -1;
		}
		int c = String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
		return c != 0 ? c : String.valueOf(getDefType()).compareTo(String.valueOf(other.getDefType()));
	}

	/** 0 when both nodes stand at the same path (types and names) from their top node. */
	public int compare(CustomMdNode other) {
		return other == null ? 1 : getFullPath(true).compareTo(other.getFullPath(true));
	}

	@Override
	public String getFullPath(boolean withType) {
		List<String> names = new ArrayList<String>();
		for (EObject o = this; o instanceof MdNode; o = viewParent(o)) {
			MdNode n = (MdNode) o;
			// Unnamed siblings (the colrefs of a key) are told apart by position, else by index.
			String name = n.getName() != null ? n.getName() : n.getPosition() != null ? "@" + n.getPosition()
					: "#" + (o.eContainer() instanceof MdNode ? ((MdNode) o.eContainer()).getNode().indexOf(o) : -1);
			names.add(withType ? n.getDefType() + ":" + name : name);
		}
		Collections.reverse(names);
		return String.join("/", names);
	}

	@Override
	public boolean isSubMetaDataChildFile() {
		for (EObject o = this; o.eContainer() != null; o = o.eContainer()) {
			if (o.eResource() != o.eContainer().eResource()) {
				return true;
			}
		}
		return false;
	}

	// ---- XPath

	@Override
	public NodeInfo getNodeWrapper() {
		return MdXPath.nodeInfo(this);
	}

	@Override
	public String evaluate(String xpath) throws XPathExpressionException {
		String s = MdXPath.evaluateString(this, xpath);
		return s == null ? "" : s;
	}

	@Override
	public Object evaluate(String xpath, QName returnType) throws XPathExpressionException {
		if (XPathConstants.NODESET.equals(returnType)) {
			return MdXPath.evaluate(this, xpath);
		} else if (XPathConstants.NODE.equals(returnType)) {
			return evaluateMdNode(xpath);
		} else if (XPathConstants.BOOLEAN.equals(returnType)) {
			return MdXPath.evaluateBoolean(this, xpath);
		} else if (XPathConstants.NUMBER.equals(returnType)) {
			String s = MdXPath.evaluateString(this, xpath);
			try {
				return s == null ? Double.NaN : Double.valueOf(s.trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		return evaluate(xpath);
	}

	@Override
	public boolean evaluateMdBoolean(String xpath) throws XPathExpressionException {
		return MdXPath.evaluateBoolean(this, xpath);
	}

	@Override
	public Object evaluateMdNode(String xpath) throws XPathExpressionException {
		List<Object> items = MdXPath.evaluate(this, xpath);
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public String evaluateMdString(String xpath) throws XPathExpressionException {
		return MdXPath.evaluateString(this, xpath);
	}

	@Override
	public Object evaluateMdSet(String xpath) throws XPathExpressionException {
		return MdXPath.evaluate(this, xpath);
	}

	@Override
	public Object evaluateMdStringList(String xpath) throws XPathExpressionException {
		return MdXPath.evaluateStrings(this, xpath);
	}

	@Override
	public String evaluateXpathExpression(String name) throws XPathExpressionException {
		XpathExpression e = getXPathExpression(name);
		return e == null ? "" : evaluate(e.getExpression());
	}

	@Override
	public Object evaluateXpathExpressionCached(String name) throws XPathExpressionException {
		return evaluateXpathExpressionMdSet(name);
	}

	@Override
	public String evaluateXpathExpressionCached(String name, String defaultValue) throws XPathExpressionException {
		XpathExpression e = getXPathExpression(name);
		String s = e == null ? null : evaluateMdString(e.getExpression());
		return s == null || s.isEmpty() ? defaultValue : s;
	}

	@Override
	public Object evaluateXpathExpressionMdNode(String name) throws XPathExpressionException {
		XpathExpression e = getXPathExpression(name);
		return e == null ? null : evaluateMdNode(e.getExpression());
	}

	@Override
	public Object evaluateXpathExpressionMdSet(String name) throws XPathExpressionException {
		XpathExpression e = getXPathExpression(name);
		return e == null ? null : evaluateMdSet(e.getExpression());
	}
}
