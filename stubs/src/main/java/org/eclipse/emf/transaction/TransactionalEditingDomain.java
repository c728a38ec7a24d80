// Stands in for EMF Transaction (no loadable build on Maven Central): the members the code calls.
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

/**
 * The editing domain of a metadata file's ResourceSet: model edits run as commands on its
 * command stack (an emf.edit BasicCommandStack, so they can be undone).
 */
public interface TransactionalEditingDomain extends EditingDomain {

	/** Creates editing domains. */
	interface Factory {

		Factory INSTANCE = new Factory() {
			@Override
			public TransactionalEditingDomain createEditingDomain(ResourceSet rset) {
				return new TransactionalEditingDomainImpl(rset);
			}

			@Override
			public TransactionalEditingDomain createEditingDomain() {
				return new TransactionalEditingDomainImpl(null);
			}
		};

		/** A domain on a new ResourceSet. */
		TransactionalEditingDomain createEditingDomain();

		/** A domain on the given ResourceSet; TransactionUtil finds it from that set's objects. */
		TransactionalEditingDomain createEditingDomain(ResourceSet rset);
	}
}
