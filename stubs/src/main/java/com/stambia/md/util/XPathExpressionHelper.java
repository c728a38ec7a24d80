// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import com.stambia.md.MdNode;
import com.stambia.tech.XpathExpression;

/** Turns a level's named expression into a script evaluated on the node's file. */
public class XPathExpressionHelper {

	public static final XPathExpressionHelper INSTANCE = new XPathExpressionHelper();

	/**
	 * An XPath that selects the node by its id from anywhere in its file, then evaluates the
	 * expression with the node as context: evaluated on the file's document (or any node of it) it
	 * gives the expression's value for that node.
	 */
	public String getXPathScript(MdNode node, XpathExpression expression) {
		return "(//*[@id='" + node.getId().replace("'", "''") + "'])[1]/(" + expression.getExpression() + ")";
	}
}
