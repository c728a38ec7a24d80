// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import org.eclipse.emf.ecore.EFactory;

import com.stambia.md.impl.MdFactoryImpl;

/** Factory of the metadata model. New nodes get a fresh id. */
public interface MdFactory extends EFactory {

	MdFactory eINSTANCE = MdFactoryImpl.init();

	MdNode createMdNode();

	MdRootNode createMdRootNode();

	Attribute createAttribute();

	DocumentRoot createDocumentRoot();
}
