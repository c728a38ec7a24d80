package com.zenriza.engine.core.externalvalueresolver;

import java.util.Map;

import com.zenriza.engine.shared.plugin.IPluginFactory;

/**
 * A resolver plug-in named in engineParameters.xml: it gives the values of the keys of the
 * references {@code %ext{<its name>:<key>}}. Made through its no-argument constructor.
 */
public interface IExternalValueResolverPlugin {

	/** A plug-in cannot start or give a value. */
	class ExternalValueResolverException extends Exception {

		private static final long serialVersionUID = 1L;

		public ExternalValueResolverException(String message) {
			super(message);
		}

		public ExternalValueResolverException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Called once with the parameters of its configuration entry; paths among them go through the
	 * resolver.
	 */
	void init(Map<String, String> parameters, IPluginFactory.IRelativePathResolver pathResolver)
			throws ExternalValueResolverException;

	/** The value of the key. */
	String getValue(String key) throws ExternalValueResolverException;
}
