// Stands in for the host designer's metadata model (com.stambia.md).
package com.stambia.md.impl;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EDataTypeEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.tech.Property;
import com.stambia.tech.Tech;

/** A property value of a node. */
public class AttributeImpl extends MinimalEObjectImpl.Container implements Attribute {

	protected String defType;
	protected String value;
	protected EList<String> values;
	protected EObject ref;
	protected EList<EObject> refs;
	protected EMap<String, String> valueEntry;

	@Override
	protected EClass eStaticClass() {
		return MdPackage.eINSTANCE.getAttribute();
	}

	private void notify(int feature, Object oldValue, Object newValue) {
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, feature, oldValue, newValue));
		}
	}

	@Override
	public String getDefType() {
		return defType;
	}

	@Override
	public void setDefType(String newDefType) {
		String old = defType;
		defType = newDefType;
		notify(MdPackage.ATTRIBUTE__DEF_TYPE, old, defType);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String newValue) {
		String old = value;
		value = newValue;
		notify(MdPackage.ATTRIBUTE__VALUE, old, value);
	}

	@Override
	public EList<String> getValues() {
		if (values == null) {
			values = new EDataTypeEList<String>(String.class, this, MdPackage.ATTRIBUTE__VALUES);
		}
		return values;
	}

	@Override
	public EObject getRef() {
		if (ref != null && ref.eIsProxy()) {
			EObject resolved = eResolveProxy((InternalEObject) ref);
			if (resolved != ref) {
				ref = resolved;
			}
		}
		return ref;
	}

	@Override
	public void setRef(EObject newRef) {
		EObject old = ref;
		ref = newRef;
		notify(MdPackage.ATTRIBUTE__REF, old, ref);
	}

	@Override
	public EList<EObject> getRefs() {
		if (refs == null) {
			refs = new EObjectResolvingEList<EObject>(EObject.class, this, MdPackage.ATTRIBUTE__REFS);
		}
		return refs;
	}

	@Override
	public EMap<String, String> getValueEntry() {
		if (valueEntry == null) {
			valueEntry = new EcoreEMap<String, String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY,
					EStringToStringMapEntryImpl.class, this, MdPackage.ATTRIBUTE__VALUE_ENTRY);
		}
		return valueEntry;
	}

	@Override
	public String getStringValue() {
		if (value != null) {
			return value;
		}
		EObject r = getRef();
		if (r != null) {
			return r instanceof MdNode ? ((MdNode) r).getId() : EcoreUtil.getURI(r).toString();
		}
		if (values != null && !values.isEmpty()) {
			return String.join(",", values);
		}
		return null;
	}

	@Override
	public Property getTechProperty() {
		if (eContainer() instanceof MdNode) {
			MdNode owner = (MdNode) eContainer();
			if (owner.getLevel() != null) {
				return owner.getLevel().getAttributeByFullCode(defType);
			}
		}
		return Tech.findProperty(defType);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		if (featureID == MdPackage.ATTRIBUTE__VALUE_ENTRY) {
			return ((InternalEList<?>) getValueEntry()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case MdPackage.ATTRIBUTE__DEF_TYPE:
			return getDefType();
		case MdPackage.ATTRIBUTE__VALUE:
			return getValue();
		case MdPackage.ATTRIBUTE__VALUES:
			return getValues();
		case MdPackage.ATTRIBUTE__REF:
			return resolve ? getRef() : ref;
		case MdPackage.ATTRIBUTE__REFS:
			return getRefs();
		case MdPackage.ATTRIBUTE__VALUE_ENTRY:
			return coreType ? getValueEntry() : getValueEntry().map();
		default:
			return super.eGet(featureID, resolve, coreType);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case MdPackage.ATTRIBUTE__DEF_TYPE:
			setDefType((String) newValue);
			return;
		case MdPackage.ATTRIBUTE__VALUE:
			setValue((String) newValue);
			return;
		case MdPackage.ATTRIBUTE__VALUES:
			getValues().clear();
			getValues().addAll((Collection<? extends String>) newValue);
			return;
		case MdPackage.ATTRIBUTE__REF:
			setRef((EObject) newValue);
			return;
		case MdPackage.ATTRIBUTE__REFS:
			getRefs().clear();
			getRefs().addAll((Collection<? extends EObject>) newValue);
			return;
		case MdPackage.ATTRIBUTE__VALUE_ENTRY:
			getValueEntry().clear();
			if (newValue instanceof Map) {
				getValueEntry().putAll((Map<String, String>) newValue);
			} else {
				((EStructuralFeature.Setting) getValueEntry()).set(newValue);
			}
			return;
		default:
			super.eSet(featureID, newValue);
		}
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case MdPackage.ATTRIBUTE__DEF_TYPE:
			setDefType(null);
			return;
		case MdPackage.ATTRIBUTE__VALUE:
			setValue(null);
			return;
		case MdPackage.ATTRIBUTE__VALUES:
			getValues().clear();
			return;
		case MdPackage.ATTRIBUTE__REF:
			setRef(null);
			return;
		case MdPackage.ATTRIBUTE__REFS:
			getRefs().clear();
			return;
		case MdPackage.ATTRIBUTE__VALUE_ENTRY:
			getValueEntry().clear();
			return;
		default:
			super.eUnset(featureID);
		}
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case MdPackage.ATTRIBUTE__DEF_TYPE:
			return defType != null;
		case MdPackage.ATTRIBUTE__VALUE:
			return value != null;
		case MdPackage.ATTRIBUTE__VALUES:
			return values != null && !values.isEmpty();
		case MdPackage.ATTRIBUTE__REF:
			return ref != null;
		case MdPackage.ATTRIBUTE__REFS:
			return refs != null && !refs.isEmpty();
		case MdPackage.ATTRIBUTE__VALUE_ENTRY:
			return valueEntry != null && !valueEntry.isEmpty();
		default:
			return super.eIsSet(featureID);
		}
	}

	@Override
	public String toString() {
		return defType + "=" + getStringValue();
	}
}
