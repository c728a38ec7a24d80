// Stands in for the host designer: the base modules driver modules build on.
package com.semarchy.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

public interface IBaseModuleProvider {

	/** Ids of the base modules the designer offers. */
	Collection<String> getBaseModules();

	/** The stand-in's base modules: the default and the generic JDBC ones. */
	IBaseModuleProvider STANDARD = () -> List.of("com.zenriza.baseModule.default", "com.zenriza.baseModule.generic"); //$NON-NLS-1$ //$NON-NLS-2$
}
