/*
 * Holds the user's choices for reversing XML metadata and reports changes to the
 * XmlWizardControler that creates it. The choices are the source type, the XML and XSD paths, the
 * XSD root element and recursion depth, the clipboard text and a JSON flag. The setters for type,
 * paths, root element and clipboard call handleBeanChanged so the controller drops its cached
 * reversed node. Changing the XSD path also calls handleXSDChanged, which drops the cached root
 * element names. The path setters store null as an empty string and notify only when the stored
 * value really differs.
 */
package com.zenriza.addons.xml.wizard;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bean for the reverse XML wizard. 
 */
public class XmlBeanWizard {
  
  public enum Type{
    XML, XSD, CLIPBOARD
  }
  
  /**
   * The XSD source is selected until the wizard chooses another type.
   */
  private Type reversedType = Type.XSD;
  private String xmlPath = "";//$NON-NLS-1$
  private String xsdPath = "";//$NON-NLS-1$
  private int xsdRecursivityDepth = 1;
  private String xsdRootElement = null;
  private String clipboardContent = null;
  /** The encoding named by the XML declaration that starts a text. */
  private static final Pattern DECLARED_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)");//$NON-NLS-1$
  
  private boolean useJsonFormat;
  

  private XmlWizardControler controler;
  
  /**
   * Package-private: the controller passes itself here while building the bean, and every
   * notifying setter calls back into it.
   */
  XmlBeanWizard(XmlWizardControler controler){
    this.controler = controler;
    
  }
  
  public boolean isUseJsonFormat() {
    return useJsonFormat;
  }

  public void setUseJsonFormat(boolean useJsonFormat) {
    this.useJsonFormat = useJsonFormat;
  }

  public Type getReversedType() {
    return reversedType;
  }

  public void setReversedType(Type reversedType) {
    this.reversedType = reversedType;
    controler.handleBeanChanged();
  }

  public String getXmlPath() {
    return xmlPath;
  }

  public void setXmlPath(String xmlPath) {
    String old = this.xmlPath;
    
    // Mapping null to an empty string keeps old.equals below free of nulls, because the field is
    // never null.
    if (xmlPath ==null){
      this.xmlPath = ""; //$NON-NLS-1$
    }
    else{
      this.xmlPath = xmlPath;
    }
    if (!old.equals(this.xmlPath)){
      controler.handleBeanChanged();
    }
  }

  public String getXsdPath() {
    return xsdPath;
  }

  public void setXsdPath(String xsdPath) {
    String old = this.xsdPath;
    if (xsdPath ==null){
      this.xsdPath = ""; //$NON-NLS-1$
    }
    else{
      this.xsdPath = xsdPath;
    }
    // The root element is cleared even when the path is unchanged, so a non-null root element
    // still fires handleBeanChanged through that setter.
    this.setXsdRootElement(null); 
    if (!old.equals(this.xsdPath)){
      controler.handleBeanChanged();
      controler.handleXSDChanged();
    }
  }

  public int getXsdRecursivityDepth() {
    return xsdRecursivityDepth;
  }

  public void setXsdRecursivityDepth(int xsdRecursivityDepth) {
    this.xsdRecursivityDepth = xsdRecursivityDepth;
  }

  public String getXsdRootElement() {
    return xsdRootElement;
  }

  public void setXsdRootElement(String xsdRootElement) {
    String old = this.xsdRootElement;
    this.xsdRootElement = xsdRootElement;
    // Null-safe comparison: going from null to a name notifies, null to null does not, and a name
    // to null or to a different name notifies.
    if (old == null){
      if (this.xsdRootElement != null){
        controler.handleBeanChanged();
      }
    }
    else if (!old.equals(this.xsdRootElement)){
      controler.handleBeanChanged();
    }
  }
  
  /**
   * Returns a new array encoded in the encoding the text declares, else in UTF-8, the one the parser
   * then assumes, on each call, or null when nothing was set.
   */
  public byte[] getClipboardContent() {
    if (clipboardContent == null) {
      return null;
    } else {
      Matcher declared = DECLARED_ENCODING.matcher(clipboardContent);
      // For text starting with an XML declaration that names ISO-8859-1 as its encoding, the bytes
      // are ISO-8859-1. A leading space or no declaration means no match, so UTF-8 is used. An
      // unsupported name also falls back to UTF-8.
      return clipboardContent.getBytes(declared.find() && Charset.isSupported(declared.group(1)) ? Charset.forName(declared.group(1)) : StandardCharsets.UTF_8);
    }
  }
  
  public void setClipboardContent(String content) {
    this.clipboardContent = content;
    controler.handleBeanChanged();
  }

}
