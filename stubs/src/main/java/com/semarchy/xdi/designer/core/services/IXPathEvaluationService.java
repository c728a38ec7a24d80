// Stands in for the host designer: evaluation of XPath scripts on a metadata file.
package com.semarchy.xdi.designer.core.services;

import java.util.Map;

import org.eclipse.emf.common.util.URI;

public interface IXPathEvaluationService {

	enum Option {
		/** "true": a variable without a value evaluates to its default value. */
		VARIABLE_EVALUATE_DEFAULT_VALUE
	}

	/**
	 * Evaluates the script (from XPathExpressionHelper.getXPathScript) on the metadata file of the
	 * URI, as a string; throws IGenerationService.SynchronizerBusyException when the file's model
	 * cannot be read now.
	 */
	String evaluate(URI resourceURI, String script, Map<Option, String> options);
}
