// Stands in for the host designer's technology definitions (com.stambia.tech).
package com.stambia.tech;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * A level of a technology: the definition of the nodes whose defType is its code. It names the
 * node's element in the XPath view (xmlName), its properties, named expressions, hints, the levels
 * it may sit under, and the wizards, actions and property pages of its right-click menu.
 */
public class Level extends MinimalEObjectImpl.Container {

	private final Tech tech;
	String code;
	String xmlName;
	boolean hasName = true;
	String reverseCode;
	String positionReverseCode;
	private final EList<String> parent = new BasicEList<String>();
	private final EList<Property> attribute = new BasicEList<Property>();
	private final List<XpathExpression> expressions = new ArrayList<XpathExpression>();
	private final EMap<String, String> hint = new BasicEMap<String, String>();
	private final List<MenuEntry> menu = new ArrayList<MenuEntry>();

	Level(Tech tech) {
		this.tech = tech;
	}

	@Override
	public EObject eContainer() {
		return tech;
	}

	public String getCode() {
		return code;
	}

	public String getXmlName() {
		return xmlName;
	}

	public boolean isHasName() {
		return hasName;
	}

	public String getReverseCode() {
		return reverseCode;
	}

	public String getPositionReverseCode() {
		return positionReverseCode;
	}

	/** Codes of the levels this level's nodes may sit under. */
	public EList<String> getParent() {
		return parent;
	}

	public EList<Property> getAttribute() {
		return attribute;
	}

	public EMap<String, String> getHint() {
		return hint;
	}

	public List<XpathExpression> getExpressions() {
		return expressions;
	}

	public XpathExpression getExpression(String name) {
		for (XpathExpression e : expressions) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	public Property getAttributeByShortCode(String shortCode) {
		for (Property p : attribute) {
			if (p.getCode().equals(shortCode)) {
				return p;
			}
		}
		return null;
	}

	public Property getAttributeByFullCode(String fullCode) {
		if (fullCode == null || !fullCode.startsWith(code + ".")) {
			return null;
		}
		return getAttributeByShortCode(fullCode.substring(code.length() + 1));
	}

	public Property getAttributeByXmlName(String xmlName) {
		for (Property p : attribute) {
			if (p.getXmlName().equals(xmlName)) {
				return p;
			}
		}
		return null;
	}

	/** All menu entries in file order. */
	public List<MenuEntry> getMenu() {
		return menu;
	}

	public List<MenuEntry> getMenu(MenuEntry.Kind kind) {
		List<MenuEntry> result = new ArrayList<MenuEntry>();
		for (MenuEntry e : menu) {
			if (e.getKind() == kind) {
				result.add(e);
			}
		}
		return result;
	}

	public List<MenuEntry> getWizards() {
		return getMenu(MenuEntry.Kind.WIZARD);
	}

	public List<MenuEntry> getActions() {
		return getMenu(MenuEntry.Kind.ACTION);
	}

	public List<MenuEntry> getPages() {
		return getMenu(MenuEntry.Kind.PAGE);
	}

	@Override
	public String toString() {
		return code;
	}
}
