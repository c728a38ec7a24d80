// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

import com.stambia.tech.Property;

/**
 * A property value of a node. Its defType is the owner level code + "." + the property code.
 * Single values are in value (or ref for a REFERENCE), unbounded ones in values (or refs),
 * key/value ones in valueEntry.
 */
public interface Attribute extends EObject {

	String getDefType();

	void setDefType(String value);

	String getValue();

	void setValue(String value);

	EList<String> getValues();

	EObject getRef();

	void setRef(EObject value);

	EList<EObject> getRefs();

	EMap<String, String> getValueEntry();

	/** The value as a string: value, else the id of ref, else the values joined by ','. */
	String getStringValue();

	/** The technology property this attribute is a value of (from its defType), or null. */
	Property getTechProperty();
}
