// Stands in for the host designer's technology definitions (com.stambia.tech).
package com.stambia.tech;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A named XPath 2.0 expression of a level, evaluated with a node of that level as context. */
public class XpathExpression extends MinimalEObjectImpl.Container {

	private final Level level;
	private final String name;
	private final String expression;

	public XpathExpression(Level level, String name, String expression) {
		this.level = level;
		this.name = name;
		this.expression = expression;
	}

	public String getName() {
		return name;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public EObject eContainer() {
		return level;
	}

	@Override
	public String toString() {
		return name + "=" + expression;
	}
}
