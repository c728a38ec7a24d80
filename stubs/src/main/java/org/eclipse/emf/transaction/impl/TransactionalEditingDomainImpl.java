// Stands in for EMF Transaction (no loadable build on Maven Central): the members the code calls.
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/** An emf.edit editing domain with a BasicCommandStack, registered on its ResourceSet. */
public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain implements TransactionalEditingDomain {

	public TransactionalEditingDomainImpl(ResourceSet rset) {
		super(new ComposedAdapterFactory(new ReflectiveItemProviderAdapterFactory()), new BasicCommandStack(),
				rset == null ? new ResourceSetImpl() : rset);
		for (Adapter a : getResourceSet().eAdapters()) {
			if (a instanceof IEditingDomainProvider && ((IEditingDomainProvider) a).getEditingDomain() == this) {
				return;
			}
		}
		getResourceSet().eAdapters().add(new EditingDomainProvider(this));
	}
}
