// Stands in for the host designer's metadata editor plug-in (com.stambia.md.presentation).
package com.stambia.md.presentation.custom;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

import com.stambia.md.MdNode;

/**
 * Content of viewers of reversed or candidate nodes: the input is a collection of nodes (or a node,
 * whose children are then the elements); nodes show their children when withChildren.
 */
public class ReverseMdNodeContentProvider implements ITreeContentProvider {

	private final boolean withChildren;

	public ReverseMdNodeContentProvider(boolean withChildren) {
		this.withChildren = withChildren;
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof Collection) {
			return ((Collection<?>) input).toArray();
		}
		return input instanceof MdNode ? ((MdNode) input).getNode().toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parent) {
		return withChildren && parent instanceof MdNode ? ((MdNode) parent).getNode().toArray() : new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof MdNode ? ((MdNode) element).eContainer() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
