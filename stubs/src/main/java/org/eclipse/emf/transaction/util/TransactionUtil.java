// Stands in for EMF Transaction (no loadable build on Maven Central): the members the code calls.
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/** Finds the transactional editing domain of a model object, resource or resource set. */
public final class TransactionUtil {

	private TransactionUtil() {
	}

	/** The domain of the object's resource set, or null (e.g. for a detached object). */
	public static TransactionalEditingDomain getEditingDomain(EObject eObject) {
		return eObject == null ? null : getEditingDomain(eObject.eResource());
	}

	public static TransactionalEditingDomain getEditingDomain(Resource resource) {
		return resource == null ? null : getEditingDomain(resource.getResourceSet());
	}

	public static TransactionalEditingDomain getEditingDomain(ResourceSet rset) {
		if (rset == null) {
			return null;
		}
		if (rset instanceof IEditingDomainProvider) {
			EditingDomain d = ((IEditingDomainProvider) rset).getEditingDomain();
			if (d instanceof TransactionalEditingDomain) {
				return (TransactionalEditingDomain) d;
			}
		}
		for (Adapter a : rset.eAdapters()) {
			if (a instanceof IEditingDomainProvider) {
				EditingDomain d = ((IEditingDomainProvider) a).getEditingDomain();
				if (d instanceof TransactionalEditingDomain) {
					return (TransactionalEditingDomain) d;
				}
			}
		}
		return null;
	}
}
