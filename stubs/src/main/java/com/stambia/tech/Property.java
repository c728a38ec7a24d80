// Stands in for the host designer's technology definitions (com.stambia.tech).
package com.stambia.tech;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A property of a level: attributes of nodes of that level have defType = level code + "." + code. */
public class Property extends MinimalEObjectImpl.Container {

	private final Level level;
	String code;
	String xmlName;
	PropertyType type = PropertyType.STRING;
	boolean unbounded;
	boolean keyValue;
	String displayName;
	String reverseCode;
	String defaultValue;
	String mdXpathAccess;
	String reverseUpdateXpathQuery;
	private final EMap<String, String> hint = new BasicEMap<String, String>();

	Property(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public String getCode() {
		return code;
	}

	public String getFullCode() {
		return level.getCode() + "." + code;
	}

	public String getXmlName() {
		return xmlName;
	}

	public PropertyType getType() {
		return type;
	}

	public boolean isUnbounded() {
		return unbounded;
	}

	public boolean isKeyValue() {
		return keyValue;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getReverseCode() {
		return reverseCode;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/** XPath listing suggested values for the property. */
	public String getMdXpathAccess() {
		return mdXpathAccess;
	}

	public String getReverseUpdateXpathQuery() {
		return reverseUpdateXpathQuery;
	}

	public EMap<String, String> getHint() {
		return hint;
	}

	@Override
	public EObject eContainer() {
		return level;
	}

	@Override
	public String toString() {
		return getFullCode();
	}
}
