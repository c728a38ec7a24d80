// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import com.stambia.md.MdNode;

/**
 * Native evaluation blocks in attribute values: a block {@code %x{XPATH}x%} stands for the string
 * value of XPATH evaluated on the node, e.g. {@code %x{ancestor::directory[1]/@path}x%/data.csv}.
 */
public class MdAttributeNativeEvaluator {

	static final Pattern BLOCK = Pattern.compile("%x\\{(.*?)\\}x%", Pattern.DOTALL);

	/** The value of the attribute with that short code with its blocks evaluated, or null. */
	public static String readAttribute(String shortCode, MdNode node, Object context) throws XPathExpressionException {
		return resolve(node, node.getAttributeValueByShortCode(shortCode));
	}

	/** The text with each block replaced by its evaluation on the node. */
	static String resolve(MdNode node, String text) throws XPathExpressionException {
		if (text == null) {
			return null;
		}
		Matcher m = BLOCK.matcher(text);
		StringBuilder b = new StringBuilder();
		int last = 0;
		while (m.find()) {
			b.append(text, last, m.start()).append(node.evaluate(m.group(1)));
			last = m.end();
		}
		return b.append(text.substring(last)).toString();
	}

	/**
	 * The value to store for newValue (e.g. a path the user picked): when oldValue starts with a
	 * block whose evaluation is a prefix of newValue, the block is kept in place of that prefix.
	 */
	public static String preserveNatuveEvaluationBlock(MdNode node, String oldValue, String newValue)
			throws XPathExpressionException {
		if (oldValue == null || newValue == null) {
			return newValue;
		}
		Matcher m = BLOCK.matcher(oldValue);
		if (m.lookingAt()) {
			String prefix = node.evaluate(m.group(1));
			if (!prefix.isEmpty() && newValue.startsWith(prefix)) {
				return m.group() + newValue.substring(prefix.length());
			}
		}
		return newValue;
	}
}
