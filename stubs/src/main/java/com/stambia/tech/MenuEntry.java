// Stands in for the host designer's technology definitions (com.stambia.tech).
package com.stambia.tech;

import java.util.Collections;
import java.util.Map;

/**
 * One entry of the designer's right-click menu on nodes of a level: a wizard (a new-child wizard
 * when {@link #getChild()} names a level), an action (an IExecute with configuration and params),
 * or a property page.
 */
public class MenuEntry {

	public enum Kind {
		WIZARD, ACTION, PAGE
	}

	private final Kind kind;
	private final String label;
	private final String className;
	private final String child;
	private final String configuration;
	private final Map<String, String> params;

	public MenuEntry(Kind kind, String label, String className, String child, String configuration,
			Map<String, String> params) {
		this.kind = kind;
		this.label = label;
		this.className = className;
		this.child = child;
		this.configuration = configuration;
		this.params = Collections.unmodifiableMap(params);
	}

	public Kind getKind() {
		return kind;
	}

	public String getLabel() {
		return label;
	}

	/** Fully qualified name of the wizard, IExecute or property page class. */
	public String getClassName() {
		return className;
	}

	/** Level code of the child node a new-child wizard creates, or null. */
	public String getChild() {
		return child;
	}

	/** Configuration string passed to IExecute.run (actions), or null. */
	public String getConfiguration() {
		return configuration;
	}

	/** Parameters passed to IExecute.run (actions). */
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return kind + " " + label + " (" + className + ")";
	}
}
