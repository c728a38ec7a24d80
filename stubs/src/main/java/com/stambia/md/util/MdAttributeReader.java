// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import javax.xml.xpath.XPathExpressionException;

import com.stambia.md.MdNode;
import com.stambia.tech.Property;

/** Reads attribute values of a node, native evaluation blocks evaluated. */
public class MdAttributeReader {

	/**
	 * The value of the attribute with that short code, else the default value of its property,
	 * with native evaluation blocks evaluated; null when there is neither.
	 */
	public static String readAttribute(String shortCode, MdNode node) throws XPathExpressionException {
		String v = node.getAttributeValueByShortCode(shortCode);
		if (v == null) {
			Property p = node.getPropertyByShortCode(shortCode);
			v = p == null ? null : p.getDefaultValue();
		}
		return MdAttributeNativeEvaluator.resolve(node, v);
	}

	/** The value converted to the type of defaultValue (Boolean, Integer, Long or String), or defaultValue when absent or empty. */
	@SuppressWarnings("unchecked")
	public static <T> T readAttribute(String shortCode, MdNode node, T defaultValue) throws XPathExpressionException {
		String v = readAttribute(shortCode, node);
		if (v == null || v.isEmpty()) {
			return defaultValue;
		}
		if (defaultValue instanceof Boolean) {
			return (T) Boolean.valueOf(v.trim());
		} else if (defaultValue instanceof Integer) {
			return (T) Integer.valueOf(v.trim());
		} else if (defaultValue instanceof Long) {
			return (T) Long.valueOf(v.trim());
		}
		return (T) v;
	}
}
