// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import com.stambia.md.DocumentRoot;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;

/** Holds the top node of a metadata file. */
public class DocumentRootImpl extends MinimalEObjectImpl.Container implements DocumentRoot {

	protected MdNode node;

	@Override
	protected EClass eStaticClass() {
		return MdPackage.eINSTANCE.getDocumentRoot();
	}

	@Override
	public MdNode getNode() {
		return node;
	}

	private NotificationChain basicSetNode(MdNode newNode, NotificationChain msgs) {
		MdNode old = node;
		node = newNode;
		if (eNotificationRequired()) {
			ENotificationImpl n = new ENotificationImpl(this, Notification.SET, MdPackage.DOCUMENT_ROOT__NODE, old, newNode);
			if (msgs == null) {
				msgs = n;
			} else {
				msgs.add(n);
			}
		}
		return msgs;
	}

	@Override
	public void setNode(MdNode newNode) {
		if (newNode != node) {
			NotificationChain msgs = null;
			if (node != null) {
				msgs = ((InternalEObject) node).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - MdPackage.DOCUMENT_ROOT__NODE, null, msgs);
			}
			if (newNode != null) {
				msgs = ((InternalEObject) newNode).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - MdPackage.DOCUMENT_ROOT__NODE, null, msgs);
			}
			msgs = basicSetNode(newNode, msgs);
			if (msgs != null) {
				msgs.dispatch();
			}
		} else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, MdPackage.DOCUMENT_ROOT__NODE, newNode, newNode));
		}
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		if (featureID == MdPackage.DOCUMENT_ROOT__NODE) {
			return basicSetNode(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == MdPackage.DOCUMENT_ROOT__NODE) {
			return getNode();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == MdPackage.DOCUMENT_ROOT__NODE) {
			setNode((MdNode) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == MdPackage.DOCUMENT_ROOT__NODE) {
			setNode(null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		if (featureID == MdPackage.DOCUMENT_ROOT__NODE) {
			return node != null;
		}
		return super.eIsSet(featureID);
	}
}
