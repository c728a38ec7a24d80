// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.NodeInfo;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.XpathExpression;

/**
 * A node of a metadata file. Its defType is the code of its technology {@link Level}; its
 * attributes ({@link Attribute}) and child nodes are contained EObjects. A detached node given a
 * substitute container evaluates XPath, finds its level and its resource as if it were contained
 * there.
 * <p>
 * XPath results: a node element gives its MdNode, an element of an unbounded value an
 * {@code org.jdom.Element} with that text, anything else a String; sequences are java.util.List.
 */
public interface MdNode extends Element, Configuration {

	String getDefType();

	void setDefType(String value);

	/** Sets the defType through the editing domain of the node's file when it has one. */
	void setDefTypeWithTransaction(String value);

	String getId();

	void setId(String value);

	BigInteger getPosition();

	void setPosition(BigInteger value);

	/** Sets the position through the editing domain of the node's file when it has one. */
	void setPositionWithTransaction(BigInteger value);

	EList<Attribute> getAttribute();

	/** Child nodes: containment feature {@link MdPackage#getMdNode_Node()} (feature id 7). */
	EList<MdNode> getNode();

	EObject getSubstituteContainer();

	void setSubstituteContainer(EObject value);

	/** Resource of the node, else of its substitute container chain. */
	Resource getSubstituteResource();

	/** The level of the node's defType (cached until {@link #unsetLevel()}). */
	Level getLevel();

	Level getLevel(Resource resource);

	void unsetLevel();

	/** Levels allowed as children of this node. */
	List<Level> getChildrenLevel();

	Property getPropertyByShortCode(String shortCode);

	XpathExpression getXPathExpression(String name);

	Attribute getAttributeByCode(String fullCode);

	Attribute getAttributeByFullCode(String fullCode);

	Attribute getAttributeByShortCode(String shortCode);

	Attribute getAttributeByXmlName(String xmlName);

	String getAttributeValueByShortCode(String shortCode);

	/**
	 * Creates or updates the attribute with that short code; a null value removes it. With
	 * withTransaction the change runs on the editing domain's command stack when there is one.
	 */
	void setAttribute(String shortCode, String value, boolean withTransaction);

	/** A command setting (creating, or removing for null) the attribute with that short code. */
	Command setAttributeCommand(String shortCode, Object value);

	List<MdNode> getNodeByCode(String defType);

	MdNode getNodeByName(String defType, String name);

	/** The child of that defType at the index given, counted from 0 among them in position order (as compare sorts them); null past the end. */
	MdNode getNodeByPosition(String defType, int position);

	MdNode getPreviousNode();

	/** Detached copy: depth 0 and 1 copy the node and its attributes (no child nodes: callers add them), more the whole subtree. */
	MdNode copy(int depth);

	/** Orders sibling nodes by position, then by name. */
	int compare(MdNode other);

	/** Path of names (an unnamed node: @position, else #index) from the top node, separated by '/' (with the defTypes when withType). */
	String getFullPath(boolean withType);

	/** True when the node's file is a child file of another metadata file. */
	boolean isSubMetaDataChildFile();

	/** This node's element in the XPath view. */
	NodeInfo getNodeWrapper();

	/** Evaluates to the XPathConstants type given (NODESET gives a List). */
	Object evaluate(String xpath, QName returnType) throws XPathExpressionException;

	/** All items of the result as a List. */
	Object evaluateMdSet(String xpath) throws XPathExpressionException;

	/** All items of the result as a List of their string values. */
	Object evaluateMdStringList(String xpath) throws XPathExpressionException;

	/** The named expression's items as a List, or null when the level does not define it. */
	Object evaluateXpathExpressionCached(String name) throws XPathExpressionException;

	/** The named expression as a String, or defaultValue when it is undefined or gives nothing. */
	String evaluateXpathExpressionCached(String name, String defaultValue) throws XPathExpressionException;

	/** First item of the named expression, or null. */
	Object evaluateXpathExpressionMdNode(String name) throws XPathExpressionException;

	/** The named expression's items as a List, or null when the level does not define it. */
	Object evaluateXpathExpressionMdSet(String name) throws XPathExpressionException;
}
