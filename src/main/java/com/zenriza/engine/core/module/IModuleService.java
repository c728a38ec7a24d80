package com.zenriza.engine.core.module;

import java.io.File;
import java.util.List;

/**
 * The driver modules of the designer: a module is a named folder of jars; the JDBC drivers its
 * jars declare (META-INF/services/java.sql.Driver) are its JDBC providers.
 */
public interface IModuleService {

	/** A JDBC driver class of a module with the sample URLs known for it. */
	interface IJDBCDriverDescriptor {
		String getDriverClassName();

		List<String> getSamplesURLs();
	}

	/** What a module is made of. */
	interface IModuleDescriptor {
		String getName();

		/** The base module the module builds on (one of the designer's base modules). */
		String getBaseModule();

		List<File> getJars();

		List<IJDBCDriverDescriptor> getJDBCDrivers();
	}

	interface IModule {
		String getName();

		IModuleDescriptor getDescriptor();
	}

	List<IModule> getModules();

	/** The module of that name; an exception when there is none. */
	IModule getModule(String name) throws Exception;

	/** Creates the module (or adds to it when it exists): its jars are copied into its folder. */
	IModule createModule(String name, String baseModule, List<File> jars) throws Exception;
}
