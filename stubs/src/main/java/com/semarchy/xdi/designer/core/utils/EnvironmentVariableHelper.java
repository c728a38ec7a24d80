// Stands in for the host designer's core utilities (com.semarchy.xdi.designer.core.utils).
package com.semarchy.xdi.designer.core.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;

/** Replaces ${name} references by the values of the workbench's string variables. */
public final class EnvironmentVariableHelper {

	/** Where the value comes from; metadata attributes use MdModel. */
	public enum Mode {
		MdModel
	}

	/** Some referenced variables have no value; their names are given. */
	public static class MissingEnvironmentVariableException extends Exception {

		private static final long serialVersionUID = 1L;
		private final Collection<String> names;

		public MissingEnvironmentVariableException(Collection<String> names) {
			super("Missing variables: " + names);
			this.names = names;
		}

		public Collection<String> getMissingVariableName() {
			return names;
		}
	}

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private EnvironmentVariableHelper() {
	}

	public static String resolveEnvironmentVariables(String value, Mode mode) throws MissingEnvironmentVariableException {
		if (value == null) {
			return null;
		}
		IStringVariableManager manager = VariablesPlugin.getDefault() == null ? null
				: VariablesPlugin.getDefault().getStringVariableManager();
		Set<String> missing = new LinkedHashSet<String>();
		StringBuilder result = new StringBuilder();
		Matcher m = VARIABLE.matcher(value);
		while (m.find()) {
			IValueVariable v = manager == null ? null : manager.getValueVariable(m.group(1));
			if (v == null || v.getValue() == null) {
				missing.add(m.group(1));
			} else {
				m.appendReplacement(result, Matcher.quoteReplacement(v.getValue()));
			}
		}
		if (!missing.isEmpty()) {
			throw new MissingEnvironmentVariableException(missing);
		}
		m.appendTail(result);
		return result.toString();
	}
}
