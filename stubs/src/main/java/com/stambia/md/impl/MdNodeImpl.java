// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl;

import java.math.BigInteger;
import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.tech.Level;

/** The EMF part of a node: its features and their reflective access. */
public abstract class MdNodeImpl extends MinimalEObjectImpl.Container implements MdNode {

	protected String name;
	protected String defType;
	protected String id;
	protected BigInteger position;
	protected EList<Attribute> attribute;
	protected Level level;
	protected boolean levelESet;
	protected EObject substituteContainer;
	protected EList<MdNode> node;

	@Override
	protected EClass eStaticClass() {
		return MdPackage.eINSTANCE.getMdNode();
	}

	private void notify(int feature, Object oldValue, Object newValue) {
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, feature, oldValue, newValue));
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String old = name;
		name = newName;
		notify(MdPackage.MD_NODE__NAME, old, name);
	}

	@Override
	public String getDefType() {
		return defType;
	}

	@Override
	public void setDefType(String newDefType) {
		String old = defType;
		defType = newDefType;
		notify(MdPackage.MD_NODE__DEF_TYPE, old, defType);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String newId) {
		String old = id;
		id = newId;
		notify(MdPackage.MD_NODE__ID, old, id);
	}

	@Override
	public BigInteger getPosition() {
		return position;
	}

	@Override
	public void setPosition(BigInteger newPosition) {
		BigInteger old = position;
		position = newPosition;
		notify(MdPackage.MD_NODE__POSITION, old, position);
	}

	@Override
	public EList<Attribute> getAttribute() {
		if (attribute == null) {
			attribute = new EObjectContainmentEList<Attribute>(Attribute.class, this, MdPackage.MD_NODE__ATTRIBUTE);
		}
		return attribute;
	}

	@Override
	public EList<MdNode> getNode() {
		if (node == null) {
			node = new EObjectContainmentEList<MdNode>(MdNode.class, this, MdPackage.MD_NODE__NODE);
		}
		return node;
	}

	@Override
	public EObject getSubstituteContainer() {
		return substituteContainer;
	}

	@Override
	public void setSubstituteContainer(EObject newContainer) {
		EObject old = substituteContainer;
		substituteContainer = newContainer;
		notify(MdPackage.MD_NODE__SUBSTITUTE_CONTAINER, old, substituteContainer);
	}

	/** The cached level as set (no lookup). */
	protected Level basicGetLevel() {
		return level;
	}

	protected void basicSetLevel(Level newLevel) {
		level = newLevel;
		levelESet = true;
	}

	@Override
	public void unsetLevel() {
		level = null;
		levelESet = false;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case MdPackage.MD_NODE__ATTRIBUTE:
			return ((InternalEList<?>) getAttribute()).basicRemove(otherEnd, msgs);
		case MdPackage.MD_NODE__NODE:
			return ((InternalEList<?>) getNode()).basicRemove(otherEnd, msgs);
		default:
			return super.eInverseRemove(otherEnd, featureID, msgs);
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case MdPackage.MD_NODE__NAME:
			return getName();
		case MdPackage.MD_NODE__DEF_TYPE:
			return getDefType();
		case MdPackage.MD_NODE__ID:
			return getId();
		case MdPackage.MD_NODE__POSITION:
			return getPosition();
		case MdPackage.MD_NODE__ATTRIBUTE:
			return getAttribute();
		case MdPackage.MD_NODE__LEVEL:
			return basicGetLevel();
		case MdPackage.MD_NODE__SUBSTITUTE_CONTAINER:
			return getSubstituteContainer();
		case MdPackage.MD_NODE__NODE:
			return getNode();
		default:
			return super.eGet(featureID, resolve, coreType);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case MdPackage.MD_NODE__NAME:
			setName((String) newValue);
			return;
		case MdPackage.MD_NODE__DEF_TYPE:
			setDefType((String) newValue);
			return;
		case MdPackage.MD_NODE__ID:
			setId((String) newValue);
			return;
		case MdPackage.MD_NODE__POSITION:
			setPosition((BigInteger) newValue);
			return;
		case MdPackage.MD_NODE__ATTRIBUTE:
			getAttribute().clear();
			getAttribute().addAll((Collection<? extends Attribute>) newValue);
			return;
		case MdPackage.MD_NODE__LEVEL:
			basicSetLevel((Level) newValue);
			return;
		case MdPackage.MD_NODE__SUBSTITUTE_CONTAINER:
			setSubstituteContainer((EObject) newValue);
			return;
		case MdPackage.MD_NODE__NODE:
			getNode().clear();
			getNode().addAll((Collection<? extends MdNode>) newValue);
			return;
		default:
			super.eSet(featureID, newValue);
		}
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case MdPackage.MD_NODE__NAME:
			setName(null);
			return;
		case MdPackage.MD_NODE__DEF_TYPE:
			setDefType(null);
			return;
		case MdPackage.MD_NODE__ID:
			setId(null);
			return;
		case MdPackage.MD_NODE__POSITION:
			setPosition(null);
			return;
		case MdPackage.MD_NODE__ATTRIBUTE:
			getAttribute().clear();
			return;
		case MdPackage.MD_NODE__LEVEL:
			unsetLevel();
			return;
		case MdPackage.MD_NODE__SUBSTITUTE_CONTAINER:
			setSubstituteContainer(null);
			return;
		case MdPackage.MD_NODE__NODE:
			getNode().clear();
			return;
		default:
			super.eUnset(featureID);
		}
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case MdPackage.MD_NODE__NAME:
			return name != null;
		case MdPackage.MD_NODE__DEF_TYPE:
			return defType != null;
		case MdPackage.MD_NODE__ID:
			return id != null;
		case MdPackage.MD_NODE__POSITION:
			return position != null;
		case MdPackage.MD_NODE__ATTRIBUTE:
			return attribute != null && !attribute.isEmpty();
		case MdPackage.MD_NODE__LEVEL:
			return levelESet;
		case MdPackage.MD_NODE__SUBSTITUTE_CONTAINER:
			return substituteContainer != null;
		case MdPackage.MD_NODE__NODE:
			return node != null && !node.isEmpty();
		default:
			return super.eIsSet(featureID);
		}
	}

	@Override
	public String toString() {
		return defType + "[" + name + "]";
	}
}
