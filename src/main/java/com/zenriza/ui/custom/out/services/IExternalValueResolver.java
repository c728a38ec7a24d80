package com.zenriza.ui.custom.out.services;

/**
 * Service resolving external values (references to values kept outside the metadata) in strings,
 * and running code that uses them.
 */
public interface IExternalValueResolver {

	/** Code run by {@link IExternalValueResolver#executeSecured(SecuredRunner)}. */
	interface SecuredRunner {
		void run() throws Exception;

		/** The exception thrown instead of an unexpected failure of run. */
		Exception getFailure();
	}

	/** Code with a result run by {@link IExternalValueResolver#executeSecured(SecuredRunnerWithResut)}. */
	interface SecuredRunnerWithResut<T> {
		T runWithResult() throws Exception;

		/** The exception thrown instead of an unexpected failure of runWithResult. */
		Exception getFailure();
	}

	/** The value with its external value references replaced. */
	String resolve(String value) throws Exception;

	void executeSecured(SecuredRunner runnable) throws Exception;

	<T> T executeSecured(SecuredRunnerWithResut<T> runnable) throws Exception;

	/** Whether one of the values holds an external value reference. */
	boolean needResolution(String... value);
}
