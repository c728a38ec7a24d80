// Stands in for the host designer: the EMF.Edit item providers of the metadata model (com.stambia.md).
package com.stambia.md.provider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;

import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;

/**
 * Item providers of metadata nodes: a node's children are its child nodes, its text its name.
 * Registered for the package's nsURI in ComposedAdapterFactory.Descriptor.Registry (plugin.xml,
 * extension point org.eclipse.emf.edit.itemProviderAdapterFactories).
 */
public class MdItemProviderAdapterFactory extends AdapterFactoryImpl implements ComposeableAdapterFactory {

	/** The item provider interfaces it serves. */
	public static final List<Class<?>> SUPPORTED_TYPES = Arrays.<Class<?>> asList(IEditingDomainItemProvider.class,
			IStructuredItemContentProvider.class, ITreeItemContentProvider.class, IItemLabelProvider.class);

	private ComposedAdapterFactory parentAdapterFactory;
	private NodeItemProvider nodeItemProvider;

	/** The item provider of every node (stateless, so shared). */
	private static class NodeItemProvider extends ItemProviderAdapter
			implements IEditingDomainItemProvider, IStructuredItemContentProvider, ITreeItemContentProvider, IItemLabelProvider {

		NodeItemProvider(MdItemProviderAdapterFactory factory) {
			super(factory);
		}

		@Override
		public Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
			return Arrays.asList(MdPackage.eINSTANCE.getMdNode_Node());
		}

		@Override
		public String getText(Object object) {
			return ((MdNode) object).getName() == null ? "" : ((MdNode) object).getName();
		}
	}

	@Override
	public boolean isFactoryForType(Object type) {
		return type == MdPackage.eINSTANCE || SUPPORTED_TYPES.contains(type);
	}

	@Override
	protected Adapter createAdapter(Notifier target) {
		if (!(target instanceof MdNode)) {
			return null;
		}
		if (nodeItemProvider == null) {
			nodeItemProvider = new NodeItemProvider(this);
		}
		return nodeItemProvider;
	}

	@Override
	public Object adapt(Object object, Object type) {
		if (isFactoryForType(type)) {
			Object adapter = super.adapt(object, type);
			if (!(type instanceof Class<?>) || ((Class<?>) type).isInstance(adapter)) {
				return adapter;
			}
		}
		return null;
	}

	@Override
	public ComposeableAdapterFactory getRootAdapterFactory() {
		return parentAdapterFactory == null ? this : parentAdapterFactory.getRootAdapterFactory();
	}

	@Override
	public void setParentAdapterFactory(ComposedAdapterFactory parentAdapterFactory) {
		this.parentAdapterFactory = parentAdapterFactory;
	}
}
