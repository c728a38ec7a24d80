// Stands in for EMF Transaction (no loadable build on Maven Central): the members the code calls.
package org.eclipse.emf.transaction.impl;

/** A transaction of a transactional editing domain (the code only holds references to one). */
public interface InternalTransaction {
}
