/*
 * Carries the problems of an XSD validation in two forms. The MultiStatus goes to CoreException
 * for the platform's status handling, and the raw SAXParseExceptions, split into warnings, errors
 * and fatal errors, keep each problem's line and column for callers.
 */
package com.zenriza.file.xml.editor;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.MultiStatus;
import org.xml.sax.SAXParseException;

/**
 * Validation of a document against its XSD found problems: the status holds one child per problem.
 */
public class XsdValidationException extends CoreException {

  private static final long             serialVersionUID = 1L;

  /**
   * The lists are stored as given, not copied, so later changes made by the caller show through
   * the getters.
   */
  private final List<SAXParseException> warnings;
  private final List<SAXParseException> errors;
  private final List<SAXParseException> fatals;

  public XsdValidationException(MultiStatus status, List<SAXParseException> warnings, List<SAXParseException> errors,
      List<SAXParseException> fatals) {
    super(status);
    this.warnings = warnings;
    this.errors = errors;
    this.fatals = fatals;
  }

  public List<SAXParseException> getWarnings() {
    return warnings;
  }

  public List<SAXParseException> getErrors() {
    return errors;
  }

  public List<SAXParseException> getFatals() {
    return fatals;
  }
}
