// Stands in for the host designer's core utilities (com.semarchy.xdi.designer.core.utils).
package com.semarchy.xdi.designer.core.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Finds the designer's services: in the OSGi service registry when running in a framework, else
 * (or when none is registered there) in a plain registry the designer fills with
 * {@link #register(Class, Object)}.
 */
public final class E4InjectorHelper {

	private static final Map<Class<?>, Object> REGISTRY = new ConcurrentHashMap<Class<?>, Object>();

	private E4InjectorHelper() {
	}

	public static <T> T getService(Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(E4InjectorHelper.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context != null) {
			ServiceReference<T> ref = context.getServiceReference(type);
			T service = ref == null ? null : context.getService(ref);
			if (service != null) {
				return service;
			}
		}
		return type.cast(REGISTRY.get(type));
	}

	public static <T> void register(Class<T> type, T service) {
		REGISTRY.put(type, service);
	}
}
