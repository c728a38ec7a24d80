// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

/** The top node of a metadata file, held by its {@link DocumentRoot}. */
public interface MdRootNode extends MdNode {
}
