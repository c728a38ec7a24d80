// Stands in for the host designer's reverse framework (com.stambia.md.custom).
package com.stambia.md.custom;

import java.util.List;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

/**
 * Gives a reverse's reference attributes their values once the reversed nodes are merged: the
 * nodes (REFERENCE properties) or strings the attribute must hold, found from its context node.
 */
public interface AttributeRefResolver {

	List<Object> resolve(MdNode context, Attribute attribute);
}
