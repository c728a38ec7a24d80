// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import org.eclipse.emf.ecore.EObject;

/**
 * A named element of a metadata file: the EClass that owns the {@code name} feature
 * ({@link MdPackage#getElement_Name()}).
 */
public interface Element extends EObject {

	String getName();

	void setName(String value);
}
