// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.resource.Resource;

import com.stambia.md.MdPackage;
import com.stambia.md.util.StbMdResourceFactoryImpl;

/** The metadata EPackage, built in code; see {@link MdPackage} for its classes and features. */
public class MdPackageImpl extends EPackageImpl implements MdPackage {

	private EClass element, mdNode, mdRootNode, attribute, documentRoot;
	private EAttribute elementName, nodeDefType, nodeId, nodePosition, nodeLevel;
	private EReference nodeAttribute, nodeSubstituteContainer, nodeNode;
	private EAttribute attrDefType, attrValue, attrValues;
	private EReference attrRef, attrRefs, attrValueEntry, rootNode;

	private static MdPackageImpl instance;

	private MdPackageImpl() {
		super(eNS_URI, new MdFactoryImpl());
	}

	/** Builds and registers the package once (with the *.md resource factory). */
	public static synchronized MdPackage init() {
		if (instance != null) {
			return instance;
		}
		MdPackageImpl p = new MdPackageImpl();
		p.build();
		p.freeze();
		instance = p;
		EPackage.Registry.INSTANCE.put(eNS_URI, p);
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().putIfAbsent(StbMdResourceFactoryImpl.EXTENSION,
				new StbMdResourceFactoryImpl());
		return p;
	}

	private void build() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);
		EcorePackage e = EcorePackage.eINSTANCE;
		element = eClass("Element", true);
		mdNode = eClass("MdNode", false);
		mdRootNode = eClass("MdRootNode", false);
		attribute = eClass("Attribute", false);
		documentRoot = eClass("DocumentRoot", false);
		mdNode.getESuperTypes().add(element);
		mdRootNode.getESuperTypes().add(mdNode);

		elementName = attr(element, "name", e.getEString(), false);
		nodeDefType = attr(mdNode, "defType", e.getEString(), false);
		nodeId = attr(mdNode, "id", e.getEString(), false);
		nodeId.setID(true);
		nodePosition = attr(mdNode, "position", e.getEBigInteger(), false);
		nodeAttribute = ref(mdNode, "attribute", attribute, true, true);
		nodeLevel = attr(mdNode, "level", e.getEJavaObject(), false);
		nodeLevel.setTransient(true);
		nodeLevel.setUnsettable(true);
		nodeSubstituteContainer = ref(mdNode, "substituteContainer", e.getEObject(), false, false);
		nodeSubstituteContainer.setTransient(true);
		nodeSubstituteContainer.setResolveProxies(false);
		nodeNode = ref(mdNode, "node", mdNode, true, true);

		attrDefType = attr(attribute, "defType", e.getEString(), false);
		attrValue = attr(attribute, "value", e.getEString(), false);
		attrValues = attr(attribute, "values", e.getEString(), true);
		attrValues.setUnique(false);
		attrRef = ref(attribute, "ref", e.getEObject(), false, false);
		attrRefs = ref(attribute, "refs", e.getEObject(), false, true);
		attrValueEntry = ref(attribute, "valueEntry", e.getEStringToStringMapEntry(), true, true);

		rootNode = ref(documentRoot, "node", mdNode, true, false);
	}

	private EClass eClass(String name, boolean isAbstract) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		c.setAbstract(isAbstract);
		getEClassifiers().add(c);
		return c;
	}

	private static EAttribute attr(EClass owner, String name, EClassifier type, boolean many) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(type);
		a.setUpperBound(many ? -1 : 1);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference ref(EClass owner, String name, EClass type, boolean containment, boolean many) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(many ? -1 : 1);
		owner.getEStructuralFeatures().add(r);
		return r;
	}

	@Override public EClass getElement() { return element; }
	@Override public EAttribute getElement_Name() { return elementName; }
	@Override public EClass getMdNode() { return mdNode; }
	@Override public EAttribute getMdNode_DefType() { return nodeDefType; }
	@Override public EAttribute getMdNode_Id() { return nodeId; }
	@Override public EAttribute getMdNode_Position() { return nodePosition; }
	@Override public EReference getMdNode_Attribute() { return nodeAttribute; }
	@Override public EAttribute getMdNode_Level() { return nodeLevel; }
	@Override public EReference getMdNode_SubstituteContainer() { return nodeSubstituteContainer; }
	@Override public EReference getMdNode_Node() { return nodeNode; }
	@Override public EClass getMdRootNode() { return mdRootNode; }
	@Override public EClass getAttribute() { return attribute; }
	@Override public EAttribute getAttribute_DefType() { return attrDefType; }
	@Override public EAttribute getAttribute_Value() { return attrValue; }
	@Override public EAttribute getAttribute_Values() { return attrValues; }
	@Override public EReference getAttribute_Ref() { return attrRef; }
	@Override public EReference getAttribute_Refs() { return attrRefs; }
	@Override public EReference getAttribute_ValueEntry() { return attrValueEntry; }
	@Override public EClass getDocumentRoot() { return documentRoot; }
	@Override public EReference getDocumentRoot_Node() { return rootNode; }
}
