package com.zenriza.engine.common.scripting;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Script engines found through the given class loader (under OSGi the caller's bundle loader,
 * which plain discovery misses), then through this bundle's own loader.
 */
public class StbScriptEngineManager extends ScriptEngineManager {

	public StbScriptEngineManager(ClassLoader classLoader) {
		super(classLoader);
	}

	@Override
	public ScriptEngine getEngineByName(String shortName) {
		ScriptEngine engine = super.getEngineByName(shortName);
		if (engine == null) {
			engine = new ScriptEngineManager(StbScriptEngineManager.class.getClassLoader()).getEngineByName(shortName);
		}
		return engine;
	}
}
