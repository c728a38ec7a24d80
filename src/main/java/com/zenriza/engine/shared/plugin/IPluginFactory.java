package com.zenriza.engine.shared.plugin;

/** Makes the engine's plug-ins. */
public interface IPluginFactory {

	/** Turns a path of a plug-in's configuration into the path to use (e.g. relative to the runtime home). */
	interface IRelativePathResolver {
		String resolve(String path);
	}
}
