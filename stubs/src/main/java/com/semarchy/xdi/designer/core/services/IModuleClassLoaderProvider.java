// Stands in for the host designer: class loaders of the driver modules.
package com.semarchy.xdi.designer.core.services;

public interface IModuleClassLoaderProvider {

	interface ClassLoaderValidator {
		void checkClassLoader(ClassLoader toValidate) throws Exception;
	}

	/** The module's class loader (child of parent); a kept loader the validator refuses is made again. */
	ClassLoader getClassLoader(ClassLoader parent, String module, ClassLoaderValidator validator) throws Exception;

	/** The folder holding one folder of jars per module, or null when the designer has none. */
	java.io.File getModulesFolder();
}
