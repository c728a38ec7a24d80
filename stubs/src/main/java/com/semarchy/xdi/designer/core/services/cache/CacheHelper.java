// Stands in for the host designer: ids in reference URIs of metadata files.
package com.semarchy.xdi.designer.core.services.cache;

/** Metadata files refer to a node by its id as the URI fragment ("file.md#id" or "#id"). */
public final class CacheHelper {

	private CacheHelper() {
	}

	/** The element id of a reference URI's fragment. */
	public static String extractEltID(String fragment) {
		return fragment;
	}
}
