// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import org.eclipse.emf.ecore.EObject;

/** The single content object of a metadata file's resource; holds the file's top node. */
public interface DocumentRoot extends EObject {

	MdNode getNode();

	void setNode(MdNode value);
}
