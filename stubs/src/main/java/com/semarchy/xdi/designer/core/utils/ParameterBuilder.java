// Stands in for the host designer's core utilities (com.semarchy.xdi.designer.core.utils).
package com.semarchy.xdi.designer.core.utils;

import java.util.LinkedHashMap;

/** A typed parameter map built by chained {@link #set} calls. */
public class ParameterBuilder<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public static <K, V> ParameterBuilder<K, V> create(Class<K> keyType, Class<V> valueType) {
		return new ParameterBuilder<K, V>();
	}

	public ParameterBuilder<K, V> set(K key, V value) {
		put(key, value);
		return this;
	}
}
