// Stands in for the host designer: a metadata file resource, which gives the file its id.
package com.semarchy.xdi.designer.core.models;

import org.eclipse.emf.ecore.resource.Resource;

/** A resource holding one metadata file (com.stambia.md.util.StbMdResourceImpl). */
public interface IndyXMLResource extends Resource {

	/** The file's id: the same for every resource loaded from that file. */
	String getId();
}
