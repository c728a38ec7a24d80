/*
 * Tests XMLDocumentProvider.validate against a small catalog schema from the test resources. A
 * valid document passes; an invalid value is reported as an error on its line, and a document that
 * is not well-formed as a fatal with its line, both through XsdValidationException. provider()
 * builds the provider without running its own constructors.
 */
package com.zenriza.file.xml.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

class XMLDocumentProviderTest {

  /**
   * TextFileDocumentProvider's constructor needs a running workspace, validate() does not: the provider is made without
   * it and given the two fields validate() reads.
   */
  private static XMLDocumentProvider provider() throws Exception {
    // A serialization constructor allocates the object and runs only Object's constructor, so
    // every field stays null until set below.
    Object p = ReflectionFactory.getReflectionFactory()
        .newConstructorForSerialization(XMLDocumentProvider.class, Object.class.getDeclaredConstructor()).newInstance();
    // Sets an empty validators map and a W3C XML Schema factory through reflection, which reaches
    // the fields whatever their access.
    for (Object[] f : new Object[][] { { "validators", new HashMap<>() },
        { "factory", SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI) } }) {
      Field field = XMLDocumentProvider.class.getDeclaredField((String) f[0]);
      field.setAccessible(true);
      field.set(p, f[1]);
    }
    return (XMLDocumentProvider) p;
  }

  @Test
  void validatePassesAValidDocumentAndReportsTheInvalidLine() throws Exception {
    XMLDocumentProvider provider = provider();
    File xsd = new File(getClass().getResource("/editor/catalog.xsd").toURI());
    provider.validate(new Document("<catalog>\n  <item id=\"1\"/>\n</catalog>"), xsd);

    XsdValidationException invalid = assertThrows(XsdValidationException.class,
        () -> provider.validate(new Document("<catalog>\n  <item id=\"1\"/>\n  <item id=\"x\"/>\n</catalog>"), xsd));
    assertEquals(3, invalid.getErrors().get(0).getLineNumber());
    assertEquals(IStatus.ERROR, invalid.getStatus().getChildren()[0].getSeverity());

    // not well-formed: the fatal error is reported with its line too, not thrown as a plain parse failure
    XsdValidationException malformed = assertThrows(XsdValidationException.class,
        () -> provider.validate(new Document("<catalog>\n  <item id=\"1\">\n</catalog>"), xsd));
    assertEquals(3, malformed.getFatals().get(0).getLineNumber());
  }
}
