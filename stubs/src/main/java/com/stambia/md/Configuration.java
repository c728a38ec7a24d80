// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.ecore.EObject;

/**
 * Something XPath (2.0) can be evaluated on: the context item is this object's element in the
 * XPath view of the metadata file (see {@link MdPackage}).
 */
public interface Configuration extends EObject {

	/** String value of the first item; "" when nothing matches. */
	String evaluate(String xpath) throws XPathExpressionException;

	/** Effective boolean value of the result. */
	boolean evaluateMdBoolean(String xpath) throws XPathExpressionException;

	/** First item of the result (an MdNode for a node element), or null. */
	Object evaluateMdNode(String xpath) throws XPathExpressionException;

	/** String value of the first item, or null when nothing matches. */
	String evaluateMdString(String xpath) throws XPathExpressionException;

	/** The named expression of this node's level evaluated as a String ("" when undefined or empty). */
	String evaluateXpathExpression(String name) throws XPathExpressionException;
}
