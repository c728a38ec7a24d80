// Stands in for the host designer's metadata editor plug-in (com.stambia.md.presentation).
package com.stambia.md.presentation;

import org.eclipse.core.runtime.ILog;

/** The metadata editor plug-in: gives access to the log. */
public class MdEditorPlugin {

	private static MdEditorPlugin plugin;

	public static synchronized MdEditorPlugin getPlugin() {
		if (plugin == null) {
			plugin = new MdEditorPlugin();
		}
		return plugin;
	}

	/** The log of the bundle holding this class. */
	public ILog getLog() {
		return ILog.of(MdEditorPlugin.class);
	}
}
