// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.XpathExpression;

/** Model lookups and edits on the editing domain of a node's file. */
public class Util {

	/** Mode of {@link #commandOnActiveTransaction}: add the value to the feature. */
	public static final int ADD = 1;

	/** Mode of {@link #commandOnActiveTransaction}: remove the value from the feature. */
	public static final int REMOVE = 2;

	public static Property getPropertyByCode(Level level, String code) {
		return level == null ? null : level.getAttributeByShortCode(code);
	}

	public static Property getPropertyByXmlName(Level level, String xmlName) {
		return level == null ? null : level.getAttributeByXmlName(xmlName);
	}

	public static Property getPropertyByDisplayName(Level level, String displayName) {
		if (level != null) {
			for (Property p : level.getAttribute()) {
				if (Objects.equals(displayName, p.getDisplayName())) {
					return p;
				}
			}
		}
		return null;
	}

	/** Properties of the level whose reverse code is that (JDBC metadata column) name. */
	public static List<Property> getPropertyByReverseCode(Level level, String reverseCode) {
		List<Property> result = new ArrayList<Property>();
		if (level != null) {
			for (Property p : level.getAttribute()) {
				if (reverseCode != null && reverseCode.equals(p.getReverseCode())) {
					result.add(p);
				}
			}
		}
		return result;
	}

	/** The named expression of the node's level, or null. */
	public static XpathExpression findXpathExpressions(MdNode node, String name) {
		return node.getXPathExpression(name);
	}

	/** The node's attribute with that full code, added (through the editing domain) when missing. */
	public static Attribute getOrCreateAttributeByCode(MdNode node, String fullCode) {
		Attribute a = node.getAttributeByCode(fullCode);
		if (a == null) {
			a = MdFactoryHelper.createAttribute(fullCode);
			execute(node, new AddCommand(domain(node), node, MdPackage.eINSTANCE.getMdNode_Attribute(), a));
		}
		return a;
	}

	/**
	 * Adds ({@link #ADD}) or removes ({@link #REMOVE}) the value of the owner's feature as a
	 * command on the editing domain of the owner's file (directly when it has none).
	 */
	public static void commandOnActiveTransaction(MdNode owner, EStructuralFeature feature, Object value, int mode) {
		EditingDomain domain = domain(owner);
		if (mode == ADD) {
			execute(owner, new AddCommand(domain, owner, feature, value));
		} else if (mode == REMOVE) {
			execute(owner, new RemoveCommand(domain, owner, feature, value));
		} else {
			throw new IllegalArgumentException("Unknown mode " + mode);
		}
	}

	private static EditingDomain domain(MdNode node) {
		return TransactionUtil.getEditingDomain(node.getSubstituteResource());
	}

	private static void execute(MdNode node, Command command) {
		EditingDomain domain = domain(node);
		if (domain != null) {
			domain.getCommandStack().execute(command);
		} else if (command.canExecute()) {
			command.execute();
		}
	}
}
