package com.zenriza.md.ui.editor.reverse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;

/** Builds the difference tree between an old and a new node. */
public final class MdDiffBuilder {

	private MdDiffBuilder() {
	}

	/**
	 * Fills the tree under root by pairing, level after level, the children of each defType with
	 * the strategy given for that defType (else the default one), as the incremental reverser
	 * does.
	 *
	 * @param ignoredDefTypes defTypes of children left out of the tree
	 * @param attributesNotCompared attribute defTypes whose values do not make a node changed
	 *            (null for none)
	 * @param strategies strategies by defType (may be null)
	 */
	public static void buildTree(IncrementalReverser.IReverseMatchingStrategy defaultStrategy, MdDiffNode root,
			Set<String> ignoredDefTypes, Collection<String> attributesNotCompared,
			Map<String, IncrementalReverser.IReverseMatchingStrategy> strategies) {
		Collection<String> excluded = attributesNotCompared == null ? Collections.<String> emptySet() : attributesNotCompared;
		if (root.getOldNode() != null && root.getNewNode() != null && differs(root.getOldNode(), root.getNewNode(), excluded)) {
			root.setState(MdDiffNode.State.CHANGED);
		}
		List<MdNode> olds = children(root.getOldNode(), ignoredDefTypes);
		List<MdNode> news = children(root.getNewNode(), ignoredDefTypes);
		Map<MdNode, MdNode> pairs = IncrementalReverser.match(news, olds, defaultStrategy, strategies);
		List<MdDiffNode> created = new ArrayList<MdDiffNode>();
		for (MdNode n : news) {
			created.add(new MdDiffNode(root, pairs.get(n), n, null, false));
		}
		if (!root.isPartial()) {
			for (MdNode o : olds) {
				if (!pairs.containsValue(o)) {
					created.add(new MdDiffNode(root, o, null, null, false));
				}
			}
		}
		for (MdDiffNode child : created) {
			buildTree(defaultStrategy, child, ignoredDefTypes, excluded, strategies);
		}
	}

	private static List<MdNode> children(MdNode node, Set<String> ignoredDefTypes) {
		List<MdNode> result = new ArrayList<MdNode>();
		if (node != null) {
			for (MdNode c : node.getNode()) {
				if (ignoredDefTypes == null || !ignoredDefTypes.contains(c.getDefType())) {
					result.add(c);
				}
			}
		}
		return result;
	}

	/**
	 * Whether applying the new node would change the old one: its name, its position or the value
	 * of one of its attributes (those not excluded) differs.
	 */
	static boolean differs(MdNode oldNode, MdNode newNode, Collection<String> excluded) {
		if ((newNode.getName() != null && !newNode.getName().equals(oldNode.getName()))
				|| (newNode.getPosition() != null && !newNode.getPosition().equals(oldNode.getPosition()))) {
			return true;
		}
		Set<String> defTypes = new LinkedHashSet<String>();
		for (Attribute a : newNode.getAttribute()) {
			defTypes.add(a.getDefType());
		}
		defTypes.removeAll(excluded);
		for (String defType : defTypes) {
			Attribute o = oldNode.getAttributeByFullCode(defType);
			Attribute n = newNode.getAttributeByFullCode(defType);
			if (!Objects.equals(o == null ? null : o.getStringValue(), n == null ? null : n.getStringValue())) {
				return true;
			}
		}
		return false;
	}
}
