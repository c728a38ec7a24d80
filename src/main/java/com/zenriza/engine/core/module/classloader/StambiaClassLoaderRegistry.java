package com.zenriza.engine.core.module.classloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named class loaders of the engine: "core" is the loader of the engine's own classes, the parent
 * of the module class loaders.
 */
public final class StambiaClassLoaderRegistry {

	public static final StambiaClassLoaderRegistry INSTANCE = new StambiaClassLoaderRegistry();

	private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<>();

	private StambiaClassLoaderRegistry() {
		loaders.put("core", StambiaClassLoaderRegistry.class.getClassLoader()); //$NON-NLS-1$
	}

	/** The loader registered under the name, or null. */
	public ClassLoader getClassLoader(String name) {
		return loaders.get(name);
	}
}
