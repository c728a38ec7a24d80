// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl;

import org.eclipse.emf.ecore.EClass;

import com.stambia.md.MdPackage;
import com.stambia.md.MdRootNode;
import com.stambia.md.impl.custom.CustomMdNode;

/** The top node of a metadata file. */
public class MdRootNodeImpl extends CustomMdNode implements MdRootNode {

	@Override
	protected EClass eStaticClass() {
		return MdPackage.eINSTANCE.getMdRootNode();
	}
}
