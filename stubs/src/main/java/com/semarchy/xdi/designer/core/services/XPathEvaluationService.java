// Stands in for the host designer: evaluates XPath scripts on the metadata file of a URI.
package com.semarchy.xdi.designer.core.services;

import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.util.URI;

import com.stambia.md.util.StbMdResourceImpl;

/**
 * The script (from XPathExpressionHelper.getXPathScript) is evaluated on the top node of the file
 * in memory for the URI (loaded from disk when none is), as a string. Variables are not part of
 * the stand-in's XPath view, so the default-value option changes nothing here.
 */
public class XPathEvaluationService implements IXPathEvaluationService {

	@Override
	public String evaluate(URI resourceURI, String script, Map<Option, String> options) {
		StbMdResourceImpl resource = StbMdResourceImpl.find(resourceURI);
		if (resource == null || resource.getDocumentRoot() == null) {
			resource = StbMdResourceImpl.open(resourceURI);
		}
		try {
			return resource.getDocumentRoot().getNode().evaluate(script);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Cannot evaluate " + script + " on " + resourceURI, e);
		}
	}
}
