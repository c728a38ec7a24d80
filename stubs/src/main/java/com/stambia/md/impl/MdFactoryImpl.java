// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.stambia.md.Attribute;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.MdRootNode;
import com.stambia.md.impl.custom.CustomMdNode;

/** Factory of the metadata model: nodes are {@link CustomMdNode}s with a fresh id. */
public class MdFactoryImpl extends EFactoryImpl implements MdFactory {

	public static MdFactory init() {
		return (MdFactory) MdPackage.eINSTANCE.getEFactoryInstance();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
		case MdPackage.MD_NODE:
			return createMdNode();
		case MdPackage.MD_ROOT_NODE:
			return createMdRootNode();
		case MdPackage.ATTRIBUTE:
			return createAttribute();
		case MdPackage.DOCUMENT_ROOT:
			return createDocumentRoot();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public MdNode createMdNode() {
		MdNode n = new CustomMdNode();
		n.setId(EcoreUtil.generateUUID());
		return n;
	}

	@Override
	public MdRootNode createMdRootNode() {
		MdRootNode n = new MdRootNodeImpl();
		n.setId(EcoreUtil.generateUUID());
		return n;
	}

	@Override
	public Attribute createAttribute() {
		return new AttributeImpl();
	}

	@Override
	public DocumentRoot createDocumentRoot() {
		return new DocumentRootImpl();
	}
}
