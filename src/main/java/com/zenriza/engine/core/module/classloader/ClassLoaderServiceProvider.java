package com.zenriza.engine.core.module.classloader;

/** Gives the class loaders of the engine's modules. */
public class ClassLoaderServiceProvider {

	/** A module's class loader cannot be given. */
	public static class ClassLoaderServiceException extends Exception {

		private static final long serialVersionUID = 1L;

		public ClassLoaderServiceException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
