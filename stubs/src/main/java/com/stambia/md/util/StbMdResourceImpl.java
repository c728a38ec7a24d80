// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import com.semarchy.xdi.designer.core.models.IndyXMLResource;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdPackage;
import com.stambia.tech.Level;
import com.stambia.tech.Tech;

/** A metadata file (*.md): the EMF XMI of one DocumentRoot (see com.stambia.md.MdPackage). */
public class StbMdResourceImpl extends XMIResourceImpl implements IndyXMLResource {

	private static final Map<URI, WeakReference<StbMdResourceImpl>> MADE = new ConcurrentHashMap<URI, WeakReference<StbMdResourceImpl>>();

	public StbMdResourceImpl(URI uri) {
		super(uri);
		getDefaultSaveOptions().put(OPTION_ENCODING, "UTF-8");
		MADE.put(uri, new WeakReference<StbMdResourceImpl>(this));
	}

	/** The metadata file last made in memory for that URI, or null (used by the XPath evaluation service). */
	public static StbMdResourceImpl find(URI uri) {
		WeakReference<StbMdResourceImpl> r = MADE.get(uri);
		return r == null ? null : r.get();
	}

	/** The metadata files made in memory, loaded and not yet collected (the open ones). */
	public static List<StbMdResourceImpl> opened() {
		List<StbMdResourceImpl> result = new ArrayList<StbMdResourceImpl>();
		for (WeakReference<StbMdResourceImpl> r : MADE.values()) {
			StbMdResourceImpl resource = r.get();
			if (resource != null && resource.isLoaded()) {
				result.add(resource);
			}
		}
		return result;
	}

	/** The id of the file at that URI: the URI without fragment. */
	public static String fileId(URI uri) {
		return uri == null ? null : uri.trimFragment().toString();
	}

	@Override
	public String getId() {
		return fileId(getURI());
	}

	/**
	 * Loads the metadata file in a new ResourceSet that has a TransactionalEditingDomain (found
	 * again with TransactionUtil.getEditingDomain(resource or any of its objects)).
	 */
	public static StbMdResourceImpl open(URI uri) {
		MdPackage.eINSTANCE.getClass();
		TransactionalEditingDomain domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
		return (StbMdResourceImpl) domain.getResourceSet().getResource(uri, true);
	}

	/** The file's DocumentRoot (its node is the file's top node). */
	public DocumentRoot getDocumentRoot() {
		return getContents().isEmpty() ? null : (DocumentRoot) getContents().get(0);
	}

	/** Levels that may sit under the level with that code. */
	public List<Level> getChildrenLevel(String code) {
		return Tech.findChildrenLevels(code);
	}
}
