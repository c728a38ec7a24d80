// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.tech.Level;
import com.stambia.tech.Tech;

/** Runs the reverse method of a node's technology. */
public final class ReverseUtil {

	private ReverseUtil() {
	}

	/** A new instance of the MdReverse class the node's technology names, set on the node. */
	public static MdReverse retrieveMethod(MdNode node) {
		Level level = node.getLevel();
		Tech tech = level == null ? null : (Tech) level.eContainer();
		if (tech == null || tech.getReverse() == null || tech.getReverse().isEmpty()) {
			throw new IllegalStateException("No reverse method for " + node.getDefType());
		}
		try {
			MdReverse reverse = (MdReverse) Class.forName(tech.getReverse(), true, MdReverse.class.getClassLoader())
					.getDeclaredConstructor().newInstance();
			reverse.setNode(node);
			return reverse;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the reverse method " + tech.getReverse(), e);
		}
	}

	/** Names of the objects of that type the source (connection) offers to the node. */
	public static List<String> getChildren(String type, MdNode node, Object connection, String parentName, String nameFilter,
			String[] typesFilter) throws ReverseException {
		MdReverse reverse = retrieveMethod(node);
		reverse.setConnection(connection);
		return reverse.getChildren(type, parentName, nameFilter, typesFilter);
	}

	/** The detached nodes of the selected objects, not merged. */
	public static List<MdNode> doReverse(MdReverse reverse, Object connection, Object[] selection) throws ReverseException {
		reverse.setConnection(connection);
		return reverse.doReverse(selection);
	}

	/**
	 * Reverses the selection and merges the result: each new node updates the child of its
	 * substitute container (else of parent) it matches, or is added there.
	 */
	public static void incrementalReverse(MdNode parent, MdReverse reverse, Object connection, Object[] selection,
			Map<String, Boolean> deleteOptions, Map<String, IncrementalReverser.IReverseMatchingStrategy> strategies)
			throws ReverseException {
		List<MdNode> nodes = doReverse(reverse, connection, selection);
		if (nodes == null) {
			return;
		}
		Map<MdNode, MdNode> reversedMap = new LinkedHashMap<MdNode, MdNode>();
		Map<MdNode, List<MdNode>> byContainer = new LinkedHashMap<MdNode, List<MdNode>>();
		for (MdNode n : nodes) {
			EObject c = n.getSubstituteContainer();
			byContainer.computeIfAbsent(c instanceof MdNode ? (MdNode) c : parent, k -> new ArrayList<MdNode>()).add(n);
		}
		for (Map.Entry<MdNode, List<MdNode>> e : byContainer.entrySet()) {
			Map<MdNode, MdNode> pairs = IncrementalReverser.match(e.getValue(), new ArrayList<MdNode>(e.getKey().getNode()),
					IncrementalReverser.DefaulteverseMatchingStrategy.ByName, strategies);
			for (MdNode n : e.getValue()) {
				if (n.getSubstituteContainer() == null) {
					n.setSubstituteContainer(e.getKey());
				}
				reversedMap.put(n, pairs.get(n));
			}
		}
		new IncrementalReverser(parent, reversedMap, new ArrayList<String>(), true, reverse.getAttributeRefResolver(), deleteOptions,
				IncrementalReverser.DefaulteverseMatchingStrategy.ByName, strategies, false).reverse();
	}
}
