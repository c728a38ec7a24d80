/*
 * Stores a value on a metadata node as an attribute, described by the property that the source
 * node's level defines for a short code. setAttribute looks that property up and passes single
 * values to the bounded handler, or lists and key-value maps to the unbounded one. Each handler
 * adds the attribute to the target node only when something was stored. Password-typed single
 * values go through encryptPassword first.
 */
package com.zenriza.addons;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Property;
import com.stambia.tech.PropertyType;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class AttributeUtil {

	private AttributeUtil() {
	}

	public static void setAttribute(String attributeName, Object value, MdNode targetNode, MdNode sourceNode) {
		Property p = sourceNode.getLevel().getAttributeByShortCode(attributeName);
		// The name joins the source node's definition type and the short code, so type T and name
		// host give T.host. The attribute is built even when no property matches, and is then
		// dropped.
		Attribute a = MdFactoryHelper.createAttribute(sourceNode.getDefType() + "." + attributeName);

		if (p != null) {
			if (p.isUnbounded()) {
				handleUnboundedValue(value, targetNode, p, a);
			} else {
				handleBoundedValue(value, targetNode, p, a);
			}
		}
	}

	private static void handleBoundedValue(Object value, MdNode targetNode, Property p, Attribute a) {
		String v = null;
		// A blank or whitespace-only string leaves v null, so no attribute is added. A null value
		// becomes an empty string and is still stored.
		if (value instanceof String stringValue) {
			if (!stringValue.trim().isEmpty()) {
				v = stringValue;
			}
		} else {
			v = value == null ? "" : value.toString();
		}

		if (p.getType() == PropertyType.PASSWORD) {
			v = encryptPassword(v);
		}

		// If value is null, it wasn't trigger to create an attribute
		if (v != null) {
			// EObject values are kept as a reference rather than as their string form.
			if (value instanceof EObject eObject) {
				a.setRef(eObject);
			} else {
				a.setValue(v);
			}

			targetNode.getAttribute().add(a);
		}
	}

	private static void handleUnboundedValue(Object value, MdNode targetNode, Property p, Attribute a) {
		boolean addedVal = false;
		if (p.isKeyValue()) {
			// The cast assumes the value fits the property kind; a mismatched type throws
			// ClassCastException.
			addedVal = setValueEntryAttribute((Map<?, ?>) value, a);
			if (addedVal) {
				targetNode.getAttribute().add(a);
			}
		} else {
			addedVal = setListValueAttribute((List<?>) value, a);
			if (addedVal) {
				targetNode.getAttribute().add(a);
			}
		}
	}

	private static String encryptPassword(String password) {
		if (password == null) {
			return null;
		}
		try {
			SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore");
			password = semaphoreManager.setSemaphore(true, password);
		} catch (Exception e) {
			// on failure the password is not stored in clear text
			throw new IllegalStateException("Unable to encrypt password attribute", e);
		}
		return password;
	}

	private static boolean setListValueAttribute(List<?> value, Attribute a) {
		boolean addedVal = false;
		// Null elements are skipped, so a list holding only nulls returns false and adds nothing.
		for (Object o : value) {
			if (o != null) {
				a.getValues().add(o.toString());
				addedVal = true;
			}
		}
		return addedVal;
	}

	private static boolean setValueEntryAttribute(Map<?, ?> value, Attribute a) {
		boolean addedVal = false;
		for (Object o : value.keySet()) {
			if (o != null) {
				// Keys and values are cast to String; a null map value is put as null.
				a.getValueEntry().put((String) o, (String) value.get(o));
				addedVal = true;
			}
		}
		return addedVal;
	}
}
