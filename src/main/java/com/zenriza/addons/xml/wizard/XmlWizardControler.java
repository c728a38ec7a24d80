/*
 * Drives the reverse XML wizard. It loads the saved xmlPath, xsdPath and useJsonFormat attributes
 * of a metadata node into an XmlBeanWizard, then builds a new MdNode from an XML file, clipboard
 * text or an XSD file. Each reverse method stores its result in createdNode and returns at once
 * while a result is cached; the bean clears that cache through handleBeanChanged whenever an input
 * changes. The cached XSD root names are cleared through handleXSDChanged. File paths pass through
 * environment-variable resolution, which may open dialogs asking the user to define missing
 * variables.
 */
package com.zenriza.addons.xml.wizard;

import com.zenriza.addons.xml.XmlStreamReverser;
import com.zenriza.addons.xml.XmlUtil;
import com.semarchy.xdi.designer.core.utils.EnvironmentVariableHelper;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdAttributeReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 *  Helper class to handle the XML wizard business logic
 *
 */
public class XmlWizardControler {

  private static final String P_XML_PATH = "xmlPath";//$NON-NLS-1$
  private static final String P_XSD_PATH = "xsdPath";//$NON-NLS-1$
  private static final String P_USE_JSON_FORMAT = "useJsonFormat";//$NON-NLS-1$

  private static final String LVL_ROOT = "com.stambia.xml.xsd";//$NON-NLS-1$
  
  private XmlBeanWizard bean;
  private MdNode reversedMdNode;
  private MdNode createdNode;
  
  /**
   * Null means the names are not loaded yet; an empty array after a failed load stops further
   * attempts until the XSD path changes.
   */
  private String[] rootXSDElements = null;
  
 
  public XmlWizardControler(final MdNode reversedNode) {
    reversedMdNode = reversedNode;
    // The bean is assigned before initialize runs because every bean setter calls back into this
    // controller.
    bean = new XmlBeanWizard(this);
    initialize();
  }

  private void initialize() {
   
      // Each attribute is read in its own try block, so one missing or unreadable attribute leaves
      // the others loading and keeps the bean defaults.
      try {
        bean.setXmlPath(MdAttributeReader.readAttribute(P_XML_PATH, reversedMdNode));
      } catch (Exception e) {
        //Nothing to do
      }
      try {
        bean.setXsdPath(MdAttributeReader.readAttribute(P_XSD_PATH, reversedMdNode));
      } catch (Exception e) {
        //Nothing to do
      }
      try {
        // Boolean.valueOf turns a null or non-"true" value into false.
        bean.setUseJsonFormat(Boolean.valueOf(MdAttributeReader.readAttribute(P_USE_JSON_FORMAT, reversedMdNode)));
      } catch (Exception e) {
      }
  }

  public MdNode getReversedMd() {
    return reversedMdNode;
  }

  public XmlBeanWizard getBean() {
    return bean;
  }

  public MdNode createNewMd() {
    return createdNode;
  }
  
  public String[] getXsdRootElementNames(){
    // Never returns null, so callers can fill a list from it directly.
    return rootXSDElements == null ? new String[0] : rootXSDElements;
  }
  
  protected String getReverseXMLNodeDefType(){
    return "com.stambia.xml.root";//$NON-NLS-1$
  }

  
  /**
   * Builds a one-level copy of the reversed node carrying the current paths, and uses it as the
   * parent of the reversed XML tree. Existing namespace children are mapped from name to prefix so
   * the stream reverser keeps their prefixes. The returned root is retyped as the XML root type
   * and its level unset. Its namespace children are then moved up to the copy.
   */
  private MdNode internalReverseXML(final InputStream is) throws Exception{
    final MdNode dummyNode = getReversedMd().copy(1);
    dummyNode.setSubstituteContainer(getReversedMd().eContainer());
    dummyNode.setAttribute(P_XSD_PATH, getBean().getXsdPath(),false);
    dummyNode.setAttribute(P_XML_PATH, getBean().getXmlPath(), false);
    
    Map<String,String> prefixByURI = new HashMap<String,String>();
    for (final MdNode n:getReversedMd().getNodeByCode("com.stambia.xml.namespace")){//$NON-NLS-1$
      prefixByURI.put(n.getName(), n.getAttributeValueByShortCode("prefix"));//$NON-NLS-1$
    }
    XmlStreamReverser streamReverser = new XmlStreamReverser(prefixByURI);
    MdNode node = streamReverser.reverse(getReversedMd(), is);
    
    final Attribute originalType = node.getAttributeByShortCode("originalType");
    
    node.setDefType(getReverseXMLNodeDefType());
    node.unsetLevel();
    if (originalType!=null) {
      originalType.setDefType(getReverseXMLNodeDefType()+".originalType");
    }
    node.setSubstituteContainer(null);
    dummyNode.getNode().add(node);
    
    // Iterates over a snapshot list because the loop removes items from the list being read.
    for (final MdNode n:new ArrayList<MdNode>(node.getNodeByCode("com.stambia.xml.namespace"))){//$NON-NLS-1$
      node.getNode().remove(n);
      dummyNode.getNode().add(n);
    }
    
    dummyNode.setSubstituteContainer(getReversedMd().eContainer());
    return dummyNode;
  }
  
  public void reverseClipboard() throws Exception {
    if (createdNode != null) {
      return;
    }

    final byte[] content = getBean().getClipboardContent();

    // Null means no clipboard text was ever set in the bean.
    if (content == null) {
      throw new Exception(Messages.XmlWizardControler_6);
    }
    
    try(InputStream is = new ByteArrayInputStream(getBean().getClipboardContent())){
      createdNode = internalReverseXML(is);
    }
  }

  public void reverseXML() throws Exception{
    if (createdNode != null){
      return;
    }
    File xmlFile = getXMLFile();
    
    try(InputStream fis = new FileInputStream(xmlFile)){
      final MdNode dummyNode = internalReverseXML(fis);
    
      // When the reverse gives no name, the file name without its last extension is used:
      // orders.v2.xml becomes orders.v2.
      if (dummyNode.getName()==null || dummyNode.getName().isEmpty()){
        String fName = xmlFile.getName();
        if (fName.contains(".")){//$NON-NLS-1$
          fName = fName.substring(0,fName.lastIndexOf("."));//$NON-NLS-1$
        }
        dummyNode.setName(fName);
      }
      createdNode = dummyNode;
    }
  }
    
  public void reverseXSD() throws Exception{
    
    if (createdNode != null){
      return;
    }
    
    // Unlike the XML path, this copy takes the reversed node's substitute container, not its
    // eContainer.
    final MdNode dummyNode = getReversedMd().copy(1);
    dummyNode.setSubstituteContainer(getReversedMd().getSubstituteContainer());
    dummyNode.setAttribute(P_XSD_PATH, getBean().getXsdPath(),false);
    dummyNode.setAttribute(P_XML_PATH, getBean().getXmlPath(), false);
    File xsdFile = getXSDFile();
    // getXSDFile returns null when the resolved XSD path is empty.
    if (xsdFile == null){
      throw new Exception(Messages.XmlWizardControler_11);
    }
    
    String rootName = handleVariableEnvironment(EnvironmentVariableHelper.resolveEnvironmentVariables(getBean().getXsdRootElement(), EnvironmentVariableHelper.Mode.MdModel));
    
    
    MdNode node = XmlUtil.reverse(xsdFile.getAbsolutePath(), rootName, dummyNode, getBean().getXsdRecursivityDepth(),true,false);
    node.setSubstituteContainer(getReversedMd().getSubstituteContainer());
    // Same naming fallback as reverseXML: schema.xsd gives schema.
    if (node.getName()==null || node.getName().isEmpty()){
      String fName = xsdFile.getName();
      if (fName.contains(".")){//$NON-NLS-1$
        fName = fName.substring(0,fName.lastIndexOf("."));//$NON-NLS-1$
      }
      node.setName(fName);
    }
    createdNode = node;
  }
  
  
  /**
   * Resolves variables in val and collects the names reported as missing. If any are missing and
   * the user agrees, each is registered as a string variable with no value and the string variable
   * preference page is opened; the text is then resolved again, and an error from that second
   * resolution propagates. If the user declines, the text is returned unresolved.
   */
  protected String handleVariableEnvironment(String val) throws Exception{
    Set<String> missingVar = new HashSet<>();
    String res = val;
    try{
      res = EnvironmentVariableHelper.resolveEnvironmentVariables(res, EnvironmentVariableHelper.Mode.MdModel);
    }catch(EnvironmentVariableHelper.MissingEnvironmentVariableException e){
       missingVar.addAll(e.getMissingVariableName());
    }
    if (!missingVar.isEmpty()) {
      if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
         Messages.XmlWizardControler_14, Messages.XmlWizardControler_15)) {
          List<IValueVariable> variables =  new ArrayList<>();
         for (String name:missingVar) {
           variables.add(VariablesPlugin.getDefault().getStringVariableManager().newValueVariable(name, null));
         }
         try {
           VariablesPlugin.getDefault().getStringVariableManager().addVariables(variables.toArray(new IValueVariable[variables.size()]));
         } catch(Exception ex) {
           ex.getStackTrace();
         }
         PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
             PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
             "com.zenriza.ui.custom.out.StringVariablePreferencePage",//$NON-NLS-1$
             new String[]{"com.zenriza.ui.custom.out.StringVariablePreferencePage"}, //$NON-NLS-1$
             null);
        dialog.open();
        try{
          res = EnvironmentVariableHelper.resolveEnvironmentVariables(res, EnvironmentVariableHelper.Mode.MdModel);
        } catch(Exception e){
          throw e;
        }
        return res;
      } else {
        return res;
      }
    }
    return res;
  }
  
  /**
   * Loads and caches the root element names of the XSD file. If path resolution throws, the raw
   * bean path is used without resolution.
   */
  public void refreshXSDRootElement() throws Exception{
    if (rootXSDElements != null){
      return;
    }
    try {
      File f = null;
      try{
        f = getXSDFile();
      }
      catch(Exception ex){
        f = new File(getBean().getXsdPath());
      }
      // Reached when the resolved XSD path is empty.
      if (f == null){
        throw new Exception(Messages.XmlWizardControler_16);
      }
      
      List<String> list = XmlUtil.getRootElementName(f.getAbsolutePath());
      rootXSDElements = list.toArray(new String[list.size()]);
    }
    catch(Exception ex){
      this.rootXSDElements = new String[0];
      throw ex;
    }
  }
  
  void handleXSDChanged(){
    rootXSDElements = null;
  }
  
  void handleBeanChanged(){
    createdNode = null;
  }
  
  /**
   * Writes the bean path onto a one-level copy and reads it back through MdAttributeReader before
   * resolving variables. An empty result gives null, not a File.
   */
  public File getXSDFile() throws Exception{
    final MdNode dummyNode = getReversedMd().copy(1);
    dummyNode.setSubstituteContainer(getReversedMd().eContainer());
    dummyNode.setAttribute(P_XSD_PATH, getBean().getXsdPath(),false);
    String xsdPath = handleVariableEnvironment(EnvironmentVariableHelper.resolveEnvironmentVariables(MdAttributeReader.readAttribute(P_XSD_PATH, dummyNode), EnvironmentVariableHelper.Mode.MdModel));
    
    if (xsdPath == null || xsdPath.isEmpty()){
      return null;
    }else{
      return new File(xsdPath);    
    }
  }
  
  public File getXMLFile() throws Exception{
    final MdNode dummyNode = getReversedMd().copy(1);
    dummyNode.setSubstituteContainer(getReversedMd().eContainer());
    dummyNode.setAttribute(P_XSD_PATH, getBean().getXsdPath(),false);
    dummyNode.setAttribute(P_XML_PATH, getBean().getXmlPath(), false);
    
    // Unlike getXSDFile, an empty path still produces a File, so an empty XML path fails only when
    // the file is opened.
    String xmlPath = handleVariableEnvironment(EnvironmentVariableHelper.resolveEnvironmentVariables(MdAttributeReader.readAttribute(P_XML_PATH, dummyNode), EnvironmentVariableHelper.Mode.MdModel));
   
    return new File(xmlPath);
  }
}
