// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

import com.stambia.md.MdPackage;

/**
 * Creates {@link StbMdResourceImpl}s; registered for the "md" extension when the package
 * initializes (and by the bundle's plugin.xml).
 */
public class StbMdResourceFactoryImpl extends ResourceFactoryImpl {

	public static final String EXTENSION = "md";

	@Override
	public Resource createResource(URI uri) {
		MdPackage.eINSTANCE.getClass();
		return new StbMdResourceImpl(uri);
	}
}
