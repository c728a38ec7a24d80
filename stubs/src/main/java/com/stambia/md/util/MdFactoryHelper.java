// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import com.stambia.md.Attribute;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;

/** Creates nodes and attributes of a given type. */
public class MdFactoryHelper {

	/** A new detached node of that defType (a level code), with a fresh id. */
	public static MdNode createMdNode(String defType) {
		MdNode n = MdFactory.eINSTANCE.createMdNode();
		n.setDefType(defType);
		return n;
	}

	/** A new attribute of that defType (level code + "." + property code). */
	public static Attribute createAttribute(String defType) {
		Attribute a = MdFactory.eINSTANCE.createAttribute();
		a.setDefType(defType);
		return a;
	}
}
