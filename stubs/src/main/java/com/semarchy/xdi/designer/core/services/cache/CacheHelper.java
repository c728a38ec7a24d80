// Stands in for the host designer: ids in reference URIs of metadata files.
package com.semarchy.xdi.designer.core.services.cache;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.semarchy.xdi.designer.core.models.IndyXMLResource;
import com.stambia.md.util.StbMdResourceImpl;

/** Metadata files refer to a node by its id as the URI fragment ("file.md#id" or "#id"). */
public final class CacheHelper {

	private CacheHelper() {
	}

	/** The id of the metadata file holding the object (for a proxy, of the file its URI names), or null. */
	public static String extractFileID(EObject o) {
		if (o.eIsProxy()) {
			return StbMdResourceImpl.fileId(EcoreUtil.getURI(o));
		}
		return o.eResource() instanceof IndyXMLResource ? ((IndyXMLResource) o.eResource()).getId() : null;
	}

	/** The element id of a reference URI's fragment. */
	public static String extractEltID(String fragment) {
		return fragment;
	}
}
