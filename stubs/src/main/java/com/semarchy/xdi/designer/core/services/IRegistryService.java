// Stands in for the host designer: registries of the designer's shared definitions (user-defined functions...).
package com.semarchy.xdi.designer.core.services;

import java.util.List;

/** Gives the registry of one kind of definition (e.g. com.semarchy.xdi.designer.core.services.registry.UDF). */
public interface IRegistryService {

	<T> IRegistry<T> getRegistry(Class<T> type);

	/** The registered definitions of one kind. */
	interface IRegistry<T> {

		/** The definitions whose key the matcher accepts. */
		List<T> find(IRegistryMatcher matcher);
	}

	/** Chooses definitions by their key (for UDFs, a UDF.UDFKey). */
	interface IRegistryMatcher {

		boolean match(Object key);
	}
}
