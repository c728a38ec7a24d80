/*
 * Checks that XmlFormater re-indents a Latin-1 document with tabs, keeps its text and its encoding
 * declaration, and writes an empty element as an open and close tag pair.
 */
package com.zenriza.file.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlFormaterTest {

  @Test
  void formatIndentsAndKeepsContentAndDeclaredEncoding() throws Exception {
    String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<catalog>  <item id=\"1\">Café</item><item id=\"2\"/>\n</catalog>";
    String out = new XmlFormater().format(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<catalog>\n\t<item id=\"1\">Café</item>\n\t<item id=\"2\"></item>\n</catalog>\n", out);
  }
}
