// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.command.AbortExecutionException;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.tech.Level;
import com.stambia.tech.Property;
import com.stambia.tech.PropertyType;

/**
 * Merges reversed (new, detached) nodes into the model, as one undoable command on the model's
 * editing domain. Each entry of the reversed map pairs a new node with the existing node it
 * updates, or with null to add it under its substitute container (else under the root). An update
 * takes the new node's name (when updateName), position and attributes (but not those whose
 * defType is excluded), then pairs the children of each defType by the strategy given for that
 * defType (else the default one): paired children are merged the same way, new ones are added,
 * and existing ones left unpaired are deleted when the delete options map their defType to true.
 * Last, the resolver gives the reference attributes of the merged nodes their values.
 */
public class IncrementalReverser {

	/** Level hint naming (comma-separated short codes) the attributes ByAttribute compares. */
	public static final String MATCHING_ATTRIBUTES_HINT = "matchingAttributes";

	/** Pairs nodes of one defType. */
	public interface IReverseMatchingStrategy {

		/** For each new node that has one, the old node it corresponds to (each old node once). */
		Map<MdNode, MdNode> match(List<MdNode> newNodes, List<MdNode> oldNodes);
	}

	public enum DefaulteverseMatchingStrategy implements IReverseMatchingStrategy {
		/** Same name. */
		ByName,
		/** The n-th new node of a defType with the n-th old one, both in position order as MdNode.getNodeByPosition counts. */
		ByPosition,
		/**
		 * Same values for the attributes the level's {@value #MATCHING_ATTRIBUTES_HINT} hint
		 * names, else for the level's first property (a REST path's path, an operation's method).
		 */
		ByAttribute,
		/** The n-th new node with the n-th old one. */
		ByNaturalOrder;

		@Override
		public Map<MdNode, MdNode> match(List<MdNode> newNodes, List<MdNode> oldNodes) {
			Map<MdNode, MdNode> pairs = new LinkedHashMap<MdNode, MdNode>();
			if (this == ByPosition) {
				newNodes = new ArrayList<MdNode>(newNodes);
				newNodes.sort(MdNode::compare);
				oldNodes = new ArrayList<MdNode>(oldNodes);
				oldNodes.sort(MdNode::compare);
			}
			List<MdNode> free = new ArrayList<MdNode>(oldNodes);
			for (int i = 0; i < newNodes.size(); i++) {
				MdNode n = newNodes.get(i);
				MdNode found = null;
				if (this == ByNaturalOrder || this == ByPosition) {
					found = i < oldNodes.size() ? oldNodes.get(i) : null;
				} else {
					for (MdNode o : free) {
						if (same(n, o)) {
							found = o;
							break;
						}
					}
				}
				if (found != null) {
					pairs.put(n, found);
					free.remove(found);
				}
			}
			return pairs;
		}

		private boolean same(MdNode n, MdNode o) {
			switch (this) {
			case ByName:
				return Objects.equals(n.getName(), o.getName());
			default:
				List<String> codes = new ArrayList<String>();
				Level level = n.getLevel();
				String hint = level == null ? null : level.getHint().get(MATCHING_ATTRIBUTES_HINT);
				if (hint != null) {
					for (String code : hint.split(",")) {
						codes.add(level.getCode() + "." + code.trim());
					}
				} else if (level != null && !level.getAttribute().isEmpty()) {
					codes.add(level.getAttribute().get(0).getFullCode());
				}
				for (String code : codes) {
					Attribute na = n.getAttributeByFullCode(code);
					Attribute oa = o.getAttributeByFullCode(code);
					if (!Objects.equals(na == null ? null : na.getStringValue(), oa == null ? null : oa.getStringValue())) {
						return false;
					}
				}
				return !codes.isEmpty();
			}
		}
	}

	private final EObject root;
	private final Map<MdNode, MdNode> reversedMap;
	private final List<?> excludedAttributes;
	private final boolean updateName;
	private final AttributeRefResolver resolver;
	private final Map<String, Boolean> deleteOptions;
	private final IReverseMatchingStrategy defaultStrategy;
	private final Map<String, IReverseMatchingStrategy> strategies;
	/** Kept for the callers: the merge is the same for a node being created or reversed again. */
	@SuppressWarnings("unused")
	private final boolean creation;

	/** Attributes to resolve: {node in the model, attribute from the reverse, attribute in the model}. */
	private final List<Object[]> merged = new ArrayList<Object[]>();

	public IncrementalReverser(EObject root, Map<MdNode, MdNode> reversedMap, List<?> excludedAttributes, boolean updateName,
			AttributeRefResolver resolver, Map<String, Boolean> deleteOptions, IReverseMatchingStrategy defaultStrategy,
			Map<String, IReverseMatchingStrategy> strategies, boolean creation) {
		this.root = root;
		this.reversedMap = reversedMap;
		this.excludedAttributes = excludedAttributes;
		this.updateName = updateName;
		this.resolver = resolver;
		this.deleteOptions = deleteOptions == null ? Collections.<String, Boolean> emptyMap() : deleteOptions;
		this.defaultStrategy = defaultStrategy;
		this.strategies = strategies == null ? Collections.<String, IReverseMatchingStrategy> emptyMap() : strategies;
		this.creation = creation;
	}

	/** Runs the merge as one command on the root's editing domain (directly when it has none). */
	public void reverse() throws ReverseException {
		MergeCommand command = new MergeCommand();
		EditingDomain domain = TransactionUtil.getEditingDomain(root);
		try {
			if (domain != null) {
				domain.getCommandStack().execute(command);
			} else {
				command.execute();
			}
		} catch (AbortExecutionException e) {
			// the failure is kept by the command
		}
		if (command.failure != null) {
			throw new ReverseException(command.failure);
		}
	}

	/** Pairs the new nodes with the old ones, defType by defType, with the strategy of each defType. */
	public static Map<MdNode, MdNode> match(List<MdNode> newNodes, List<MdNode> oldNodes, IReverseMatchingStrategy defaultStrategy,
			Map<String, IReverseMatchingStrategy> strategies) {
		Map<String, List<MdNode>> newByType = byDefType(newNodes);
		Map<String, List<MdNode>> oldByType = byDefType(oldNodes);
		Map<MdNode, MdNode> pairs = new LinkedHashMap<MdNode, MdNode>();
		for (Map.Entry<String, List<MdNode>> e : newByType.entrySet()) {
			List<MdNode> olds = oldByType.get(e.getKey());
			if (olds != null) {
				IReverseMatchingStrategy s = strategies == null ? null : strategies.get(e.getKey());
				pairs.putAll((s != null ? s : defaultStrategy).match(e.getValue(), olds));
			}
		}
		return pairs;
	}

	private static Map<String, List<MdNode>> byDefType(List<MdNode> nodes) {
		Map<String, List<MdNode>> result = new LinkedHashMap<String, List<MdNode>>();
		for (MdNode n : nodes) {
			result.computeIfAbsent(n.getDefType(), k -> new ArrayList<MdNode>()).add(n);
		}
		return result;
	}

	private void mergeAll() {
		// New nodes that all have a position are added in position order, whatever the order of the
		// caller's map; others in the map's order.
		List<Map.Entry<MdNode, MdNode>> entries = new ArrayList<Map.Entry<MdNode, MdNode>>(reversedMap.entrySet());
		if (entries.stream().allMatch(e -> e.getKey().getPosition() != null)) {
			entries.sort((a, b) -> a.getKey().compare(b.getKey()));
		}
		for (Map.Entry<MdNode, MdNode> e : entries) {
			if (e.getValue() != null) {
				merge(e.getKey(), e.getValue());
			} else {
				EObject container = e.getKey().getSubstituteContainer();
				if (!(container instanceof MdNode)) {
					container = root;
				}
				add(e.getKey(), (MdNode) container);
			}
		}
		if (resolver != null) {
			for (Object[] m : merged) {
				resolve((MdNode) m[0], (Attribute) m[1], (Attribute) m[2]);
			}
		}
	}

	private void merge(MdNode n, MdNode o) {
		if (updateName && n.getName() != null && !n.getName().equals(o.getName())) {
			o.setName(n.getName());
		}
		if (n.getPosition() != null && !n.getPosition().equals(o.getPosition())) {
			o.setPosition(n.getPosition());
		}
		for (Attribute a : new ArrayList<Attribute>(n.getAttribute())) {
			Attribute target = o.getAttributeByFullCode(a.getDefType());
			if (target == null) {
				target = EcoreUtil.copy(a);
				o.getAttribute().add(target);
			} else if (!excludedAttributes.contains(a.getDefType())) {
				copyValues(a, target);
			} else {
				continue;
			}
			merged.add(new Object[] { o, a, target });
		}
		List<MdNode> newChildren = new ArrayList<MdNode>(n.getNode());
		List<MdNode> oldChildren = new ArrayList<MdNode>(o.getNode());
		Map<MdNode, MdNode> pairs = match(newChildren, oldChildren, defaultStrategy, strategies);
		for (MdNode child : newChildren) {
			MdNode old = pairs.get(child);
			if (old != null) {
				merge(child, old);
			} else {
				add(child, o);
			}
		}
		for (MdNode old : oldChildren) {
			if (!pairs.containsValue(old) && Boolean.TRUE.equals(deleteOptions.get(old.getDefType()))) {
				o.getNode().remove(old);
			}
		}
	}

	private static void copyValues(Attribute from, Attribute to) {
		to.setValue(from.getValue());
		if (!to.getValues().equals(from.getValues())) {
			to.getValues().clear();
			to.getValues().addAll(from.getValues());
		}
		to.setRef(from.getRef());
		if (!to.getRefs().equals(from.getRefs())) {
			to.getRefs().clear();
			to.getRefs().addAll(from.getRefs());
		}
		if (!to.getValueEntry().map().equals(from.getValueEntry().map())) {
			to.getValueEntry().clear();
			to.getValueEntry().putAll(from.getValueEntry().map());
		}
	}

	private void add(MdNode n, MdNode container) {
		n.setSubstituteContainer(null);
		container.getNode().add(n);
		for (MdNode node : nodeAndDescendants(n)) {
			for (Attribute a : node.getAttribute()) {
				merged.add(new Object[] { node, a, a });
			}
		}
	}

	private static List<MdNode> nodeAndDescendants(MdNode n) {
		List<MdNode> result = new ArrayList<MdNode>();
		result.add(n);
		for (MdNode c : n.getNode()) {
			result.addAll(nodeAndDescendants(c));
		}
		return result;
	}

	private void resolve(MdNode context, Attribute reversed, Attribute target) {
		Property p = target.getTechProperty();
		if (p == null || p.getReverseUpdateXpathQuery() == null || p.getReverseUpdateXpathQuery().isEmpty()) {
			return;
		}
		List<Object> values = resolver.resolve(context, reversed);
		if (values == null) {
			return;
		}
		if (p.getType() == PropertyType.REFERENCE) {
			List<EObject> refs = new ArrayList<EObject>();
			for (Object v : values) {
				if (v instanceof EObject) {
					refs.add((EObject) v);
				}
			}
			if (p.isUnbounded()) {
				target.getRefs().clear();
				target.getRefs().addAll(refs);
			} else {
				target.setRef(refs.isEmpty() ? null : refs.get(0));
			}
		} else if (p.isUnbounded()) {
			target.getValues().clear();
			for (Object v : values) {
				target.getValues().add(String.valueOf(v));
			}
		} else {
			target.setValue(values.isEmpty() ? null : String.valueOf(values.get(0)));
		}
	}

	/** The merge, recorded so that undo and redo replay its changes. */
	private class MergeCommand extends AbstractCommand {

		private ChangeDescription change;
		private Exception failure;

		MergeCommand() {
			super("Incremental reverse");
		}

		@Override
		protected boolean prepare() {
			return true;
		}

		@Override
		public void execute() {
			Notifier scope = root.eResource() == null ? EcoreUtil.getRootContainer(root)
					: root.eResource().getResourceSet() != null ? root.eResource().getResourceSet() : root.eResource();
			ChangeRecorder recorder = new ChangeRecorder(Collections.singleton(scope));
			try {
				mergeAll();
			} catch (Exception e) {
				failure = e;
			} finally {
				change = recorder.endRecording();
				recorder.dispose();
			}
			if (failure != null) {
				change.apply();
				throw new AbortExecutionException();
			}
		}

		@Override
		public void undo() {
			change.applyAndReverse();
		}

		@Override
		public void redo() {
			change.applyAndReverse();
		}
	}
}
