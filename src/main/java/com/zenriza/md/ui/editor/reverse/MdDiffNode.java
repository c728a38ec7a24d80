package com.zenriza.md.ui.editor.reverse;

import java.util.ArrayList;
import java.util.List;

import com.stambia.md.MdNode;

/**
 * An entry of the difference between an existing node (old) and a reversed one (new). Checking an
 * entry applies it: a new node is added, a changed node takes the new values, and a node found only
 * in the old tree is deleted (where its type may be deleted). New, changed and unchanged entries
 * start checked, old-only ones unchecked.
 */
public class MdDiffNode {

	public enum State {
		/** Only in the new tree. */
		NEW,
		/** Only in the old tree. */
		OLD,
		/** In both, with other values. */
		CHANGED,
		/** In both, with the same values. */
		SAME
	}

	private final MdDiffNode parent;
	private final MdNode oldNode;
	private final MdNode newNode;
	private final boolean partial;
	private final List<MdDiffNode> children = new ArrayList<MdDiffNode>();
	private State state;
	private boolean checked;

	/**
	 * @param state the state, or null to derive it from the sides present
	 * @param partial the new node holds only part of the old one's children (a selective
	 *            reverse): old children it lacks are not offered for deletion, they are kept
	 */
	public MdDiffNode(MdDiffNode parent, MdNode oldNode, MdNode newNode, State state, boolean partial) {
		this.parent = parent;
		this.oldNode = oldNode;
		this.newNode = newNode;
		this.partial = partial;
		this.state = state != null ? state : oldNode == null ? State.NEW : newNode == null ? State.OLD : State.SAME;
		this.checked = this.state != State.OLD;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public MdDiffNode getParent() {
		return parent;
	}

	public List<MdDiffNode> getChildren() {
		return children;
	}

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	public MdNode getOldNode() {
		return oldNode;
	}

	public MdNode getNewNode() {
		return newNode;
	}

	/** The new node, else the old one. */
	public MdNode getNode() {
		return newNode != null ? newNode : oldNode;
	}

	public boolean isPartial() {
		return partial;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
