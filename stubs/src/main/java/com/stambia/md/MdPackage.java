// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

import com.stambia.md.impl.MdPackageImpl;

/**
 * The metadata model, built in code (no generator). Classes and features (ids in brackets):
 * <ul>
 * <li>Element (abstract): name [0]</li>
 * <li>MdNode extends Element: defType [1], id [2] (the EClass's ID attribute), position [3]
 * (BigInteger), attribute [4] (containment, Attribute), level [5] (transient cache),
 * substituteContainer [6] (transient reference), node [7] (containment, MdNode)</li>
 * <li>MdRootNode extends MdNode</li>
 * <li>Attribute: defType [0], value [1], values [2] (many), ref [3], refs [4] (many),
 * valueEntry [5] (string-to-string map)</li>
 * <li>DocumentRoot: node [0] (containment, MdNode)</li>
 * </ul>
 * A metadata file (*.md) is the EMF XMI of one DocumentRoot whose node is the MdRootNode:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;md:DocumentRoot xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI"
 *     xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:md="http://www.stambia.com/md"&gt;
 *   &lt;node xsi:type="md:MdRootNode" name="PostgreSQL" defType="com.stambia.rdbms.product" id="p1"&gt;
 *     &lt;attribute defType="com.stambia.rdbms.product.schemaType" value="schema"/&gt;
 *     &lt;node name="local" defType="com.stambia.rdbms.server" id="s1"&gt;
 *       &lt;attribute defType="com.stambia.rdbms.server.url" value="jdbc:postgresql://localhost/db"/&gt;
 *       &lt;node name="public" defType="com.stambia.rdbms.schema" id="sc1"&gt;
 *         &lt;node name="T1" defType="com.stambia.rdbms.datastore" id="t1" position="1"/&gt;
 *       &lt;/node&gt;
 *     &lt;/node&gt;
 *     &lt;node defType="com.stambia.rdbms.reverseQuery" id="q1"&gt;
 *       &lt;attribute defType="com.stambia.rdbms.reverseQuery.level"&gt;
 *         &lt;values&gt;com.stambia.rdbms.datastore&lt;/values&gt;
 *       &lt;/attribute&gt;
 *       &lt;attribute defType="com.stambia.rdbms.reverseQuery.ref" ref="t1"/&gt;
 *     &lt;/node&gt;
 *   &lt;/node&gt;
 * &lt;/md:DocumentRoot&gt;
 * </pre>
 *
 * Unbounded values are {@code <values>} children, references name the target's id (a list of
 * ids for refs), key/value entries are {@code <valueEntry key=".." value=".."/>} children.
 */
public interface MdPackage extends EPackage {

	String eNAME = "md";

	String eNS_URI = "http://www.stambia.com/md";

	String eNS_PREFIX = "md";

	MdPackage eINSTANCE = MdPackageImpl.init();

	int ELEMENT = 0;
	int MD_NODE = 1;
	int MD_ROOT_NODE = 2;
	int ATTRIBUTE = 3;
	int DOCUMENT_ROOT = 4;

	int ELEMENT__NAME = 0;

	int MD_NODE__NAME = 0;
	int MD_NODE__DEF_TYPE = 1;
	int MD_NODE__ID = 2;
	int MD_NODE__POSITION = 3;
	int MD_NODE__ATTRIBUTE = 4;
	int MD_NODE__LEVEL = 5;
	int MD_NODE__SUBSTITUTE_CONTAINER = 6;
	int MD_NODE__NODE = 7;

	int ATTRIBUTE__DEF_TYPE = 0;
	int ATTRIBUTE__VALUE = 1;
	int ATTRIBUTE__VALUES = 2;
	int ATTRIBUTE__REF = 3;
	int ATTRIBUTE__REFS = 4;
	int ATTRIBUTE__VALUE_ENTRY = 5;

	int DOCUMENT_ROOT__NODE = 0;

	EClass getElement();

	EAttribute getElement_Name();

	EClass getMdNode();

	EAttribute getMdNode_DefType();

	EAttribute getMdNode_Id();

	EAttribute getMdNode_Position();

	EReference getMdNode_Attribute();

	EAttribute getMdNode_Level();

	EReference getMdNode_SubstituteContainer();

	EReference getMdNode_Node();

	EClass getMdRootNode();

	EClass getAttribute();

	EAttribute getAttribute_DefType();

	EAttribute getAttribute_Value();

	EAttribute getAttribute_Values();

	EReference getAttribute_Ref();

	EReference getAttribute_Refs();

	EReference getAttribute_ValueEntry();

	EClass getDocumentRoot();

	EReference getDocumentRoot_Node();
}
