// Stands in for the host designer: the metadata file the application works on, its editing domain and its saving.
package com.stambia.designer.standin;

import java.io.File;
import java.io.IOException;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

import com.stambia.md.DocumentRoot;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;

/** One metadata file loaded in its own ResourceSet, with a TransactionalEditingDomain on it. */
public class MetadataFile {

	private final TransactionalEditingDomain domain;
	private final Resource resource;

	public MetadataFile(String path) {
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		resourceSet.getPackageRegistry().put(MdPackage.eNS_URI, MdPackage.eINSTANCE);
		domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain(resourceSet);
		resource = domain.getResourceSet().getResource(URI.createFileURI(new File(path).getAbsolutePath()), true);
	}

	public TransactionalEditingDomain getDomain() {
		return domain;
	}

	public Resource getResource() {
		return resource;
	}

	/** The file's top node. */
	public MdNode getRoot() {
		return ((DocumentRoot) resource.getContents().get(0)).getNode();
	}

	public void save() throws IOException {
		resource.save(null);
	}

	/** Calls the listener on every change of the model's persistent content (from any thread). */
	public void onChange(Runnable listener) {
		resource.eAdapters().add(new EContentAdapter() {
			@Override
			public void notifyChanged(Notification n) {
				super.notifyChanged(n);
				Object f = n.getFeature();
				if (!n.isTouch() && n.getNotifier() != resource
						&& !(f instanceof EStructuralFeature && ((EStructuralFeature) f).isTransient())) {
					listener.run();
				}
			}
		});
	}
}
