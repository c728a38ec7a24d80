/*
 * Checks an editor document's text against an XSD file and turns every problem the schema
 * validator reports into one status, thrown as XsdValidationException. One Validator per XSD
 * absolute path is built on first use and cached. Each cached validator carries its own
 * XmlErrorHandler, which collects warnings, errors and fatal errors instead of throwing, and is
 * cleared before each run. On construction, the schema factory's external DTD and external schema
 * access properties are set to empty. If the factory rejects either property, the rejection is
 * only logged at debug level.
 */
package com.zenriza.file.xml.editor;

import com.zenriza.addons.Messages;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.osgi.service.log.LogService;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLDocumentProvider extends TextFileDocumentProvider {

  /**
   * Files each reported problem into one of three lists by severity and never rethrows, so the
   * parse carries on past ordinary errors and the caller reads them all afterwards. The getters
   * return the lists themselves, not copies.
   */
  public static class XmlErrorHandler implements ErrorHandler {

    private List<SAXParseException> errors  = new ArrayList<SAXParseException>();
    private List<SAXParseException> fatals  = new ArrayList<SAXParseException>();
    private List<SAXParseException> warning = new ArrayList<SAXParseException>();

    @Override
    public void error(SAXParseException exception) throws SAXException {
      errors.add(exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      fatals.add(exception);
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
      warning.add(exception);
    }

    public List<SAXParseException> getErrors() {
      return errors;
    }

    public List<SAXParseException> getFatals() {
      return fatals;
    }

    public List<SAXParseException> getWarning() {
      return warning;
    }

    public void clear() {
      errors.clear();
      fatals.clear();
      warning.clear();
    }

    /**
     * True only when all three lists are empty, so a run that reported nothing but warnings still
     * counts as non-empty.
     */
    public boolean isEmpty() {
      if (errors.size() + fatals.size() + warning.size() == 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Keyed by the XSD's absolute path. Once a schema is compiled it is reused on later calls, so
   * edits to that XSD file after first use are not reread by this provider.
   */
  private HashMap<String, Validator> validators = new HashMap<>();
  private SchemaFactory              factory    = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

  public XMLDocumentProvider() {
    super();

    try {
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    } catch (Exception e) {
      ((LogService) E4InjectorHelper.getService(LogService.class)).getLogger(XMLDocumentProvider.class)
          .debug("External Entity disablement not supported", e);
    }

    try {
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch (Exception e) {
      ((LogService) E4InjectorHelper.getService(LogService.class)).getLogger(XMLDocumentProvider.class)
          .debug("External Entity disablement not supported", e);
    }

  }

  /**
   * Returns quietly when the text passes or when xsdFile is null or not a regular file. Throws
   * XsdValidationException when the run left anything in the handler, warnings alone included.
   * Failures such as an unreadable schema propagate from newSchema.
   */
  public void validate(IDocument doc, File xsdFile) throws Exception {

    if (xsdFile != null && xsdFile.isFile()) {
      Validator validator = validators.get(xsdFile.getAbsolutePath());
      if (validator == null) {
        Schema schema = factory.newSchema(xsdFile);
        validator = schema.newValidator();
        validator.setErrorHandler(new XmlErrorHandler());
        validators.put(xsdFile.getAbsolutePath(), validator);
      }

      // The cast holds because every cached validator got an XmlErrorHandler when it was created.
      // Clearing it drops the results of the previous document.
      XmlErrorHandler errorHandler = (XmlErrorHandler) validator.getErrorHandler();
      errorHandler.clear();

      InputSource is = new InputSource();
      // The text goes in as a character stream, so the parser takes the characters as they are
      // rather than decoding bytes by the declared encoding.
      is.setCharacterStream(new StringReader(doc.get()));
      try {
        validator.validate(new SAXSource(is));
      } catch (SAXParseException e) {
        // A fatal error stops the parse after the handler has recorded it: it is reported below.
      }
      if (!errorHandler.isEmpty()) {
        // Children are added in a fixed order: warnings, then errors, then fatals, with fatals
        // also marked ERROR. Each child keeps its SAXParseException so the editor can read the
        // line number back.
        MultiStatus status = new MultiStatus("com.zenriza.jdbc.editor", IStatus.ERROR, Messages.XMLDocumentProvider_0, null);
        for (Exception ex : errorHandler.getWarning()) {
          status.add(new Status(IStatus.WARNING, "com.zenriza.jdbc.editor", ex.getMessage(), ex));
        }

        for (Exception ex : errorHandler.getErrors()) {
          status.add(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", ex.getMessage(), ex));
        }

        for (Exception ex : errorHandler.getFatals()) {
          status.add(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", ex.getMessage(), ex));
        }
        throw new XsdValidationException(status, errorHandler.getWarning(), errorHandler.getErrors(), errorHandler.getFatals());
      }
    }
  }
}
