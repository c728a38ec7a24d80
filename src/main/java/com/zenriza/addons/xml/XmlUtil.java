/*
 * Infers an XSD from an XML or JSON sample by running the RELAX NG translator Driver, and turns
 * XML Schema documents into a tree of MdNode metadata nodes. The reverse methods load a schema
 * into an EMF ResourceSet and record its namespaces and element and attribute form defaults on a
 * copy of the root node. They then pass each top-level element declaration to
 * reverseConcreteElement, which recurses over particles, model groups, complex types and attribute
 * uses to build element, sequence, choice, all and attribute nodes. Three static maps are shared
 * by every walk: namespace URI to unique prefix, qualified name to type, and SOAP array item
 * types. initNamesapce resets them before a walk and end clears them after it. incrementalReverse
 * runs a caller's reverser under a progress dialog and merges its node into an existing document.
 */
package com.zenriza.addons.xml;

import com.zenriza.addons.Messages;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.runtime.json.JsonUtils;
import com.zenriza.runtime.json.JsonXmlEventReader;
import com.stambia.md.DocumentRoot;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.util.MdFactoryHelper;
import com.thaiopensource.relaxng.translate.Driver;
import com.thaiopensource.xml.sax.ErrorHandlerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.wsdl.XSDSchemaExtensibilityElement;
import org.eclipse.wst.wsdl.util.WSDLResourceImpl;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;
import org.eclipse.xsd.impl.XSDImportImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class XmlUtil
{
    /**
     * Read before each setOriginalType call in reverseConcreteElement; when false, originalType is
     * written only where the declared type differs from the built-in ancestor found by
     * getFirstXSDTypeDefinition1.
     */
    public static boolean forceOriginalType = true; // true to force the output with type and original type
    private static final Logger LOGGER = LogManager.getLogger(XmlUtil.class);

   
    static XmlUtil INSTANCE = new XmlUtil();

    /**
     * Chache des namespace
     */
    static Map<String, String> nameSpaceCache;

    /**
     * Cache pour les type
     */
    static HashMap<String, XSDTypeDefinition> loadAllType;

    /**
     * Cache pour les tableau dans les wsdl
     */
    static Map<XSDTypeDefinition, String> soapArray;

    /**
     * Converts XML input file to XSD/Schema file
     *
     * @param xmlFilePath  : XML path
     * @param xsdFilePath  : XSD to create
     * @param encoding : XML file encoding or null
     * @param isJsonFormat
     * @param mode
     * @return exit code
     * @throws Exception
     */
    public static int xmlToXsd(String xmlFilePath, String xsdFilePath, String encoding, boolean isJsonFormat, JsonXmlEventReader.ArrayMode mode) throws Exception {
   
        // Stays null unless the input is JSON, so the finally block deletes a file only when one
        // was created here.
        File temp = null;
        // Points at the converted temp file instead of the caller's file once JSON input has been
        // turned into XML.
        String inputFileName = xmlFilePath;
        try {
            if (isJsonFormat) {
                // Convert JSON-XML file to XML
                temp = File.createTempFile("temp", "json.xml", new File(xmlFilePath).getParentFile());
               
                // The JSON source is written to the temp file as XML, using the same encoding for
                // reading and writing; the Driver then reads that file rather than the original.
                try (InputStream is = new FileInputStream(xmlFilePath); OutputStream os = new FileOutputStream(temp)) {
                    JsonUtils.convertJsonToXml(is, os, encoding, encoding, true);     
                    // Backup deletion for a JVM exit before the finally block runs; the finally
                    // block normally removes the file sooner.
                    temp.deleteOnExit();
                    inputFileName =  temp.getAbsolutePath();
                }
            }
            // Collects every parse error and printed exception during the run, so that checkErrors
            // can inspect them once Driver reports a non-zero code.
            CustomErrorHandler eh = new CustomErrorHandler();
            String[] args = null;
            // Without an encoding the array has six entries with the input file at index 4; the
            // extra "-i encoding=..." pair moves the input to index 6. The retry below depends on
            // these two exact layouts.
            if (encoding == null || encoding.trim().isEmpty()) {
                args = new String[] {"-I", "xml", "-O", "xsd", inputFileName, xsdFilePath};
            } else {
                args = new String[] {"-I", "xml", "-O", "xsd", "-i", "encoding=" + encoding, inputFileName, xsdFilePath};               
            }

            // A return of 0 means the XSD was written; any other value sends control into the
            // error check.
            int ret = new Driver(eh).run(args);
            if (ret != 0) {
                try {
                    // Throws AccessResourceException when any collected error is an IOException,
                    // or a plain Exception carrying all messages otherwise; the plain Exception
                    // leaves this method to the caller.
                    eh.checkErrors();
                } catch (XmlTrimmDTDParser.AccessResourceException ex) {
                    // For JSON input no retry is attempted; the wrapped IOException is rethrown as
                    // it is.
                    if (isJsonFormat) {
                        throw (IOException) ex.getCause();
                    }
                    XmlTrimmDTDParser dtdTrimmer = new XmlTrimmDTDParser();
                    try {
                        // The index argument is 4 for the six-entry array and 6 otherwise,
                        // matching the two layouts built above; the retry's return value replaces
                        // the Driver's exit code.
                        ret = dtdTrimmer.handleAccessResourceException(ex, args, args.length == 6 ? 4 : 6, encoding);
                    } catch (Exception ex2) {
                        // If the retry fails, the original access error is rethrown, not the
                        // retry's own exception.
                        throw (IOException) ex.getCause();
                    }
                }              
            }
            // 0 on success, the retry's code after a handled access error, or the Driver's
            // non-zero code when the handler collected no errors.
            return ret;
        } finally {
            // Delete temp file on exit
            if (temp != null) {
                // Removes the converted JSON file whether the translation succeeded or threw.
                temp.delete();
            }
         }
    }
   
    /**
     * The factory is chosen from the registry by a dummy file name with the given extension, so
     * the extension decides the resource type, not the uri. The resource joins rs before loading
     * so EMF can resolve references into the same set.
     */
    private static Resource loadResource(URI uri, String extension, ResourceSet rs) throws IOException {
        Resource.Factory resourceFactory = rs.getResourceFactoryRegistry().getFactory(URI.createFileURI("foo." + extension), null);
        Resource r = resourceFactory.createResource(uri);
        rs.getResources().add(r);
        r.load(rs.getLoadOptions());
        return r;
    }

    /**
     * Returns the names of the top-level element declarations of the schema at xsdPath and of the
     * schemas it imports, depth first in document order.
     */
    public static List<String> getRootElementName(String xsdPath) throws IOException, URISyntaxException {
        List<String> result = new ArrayList<>();
        ResourceSet rs = new ResourceSetImpl();
       
        URI uri = getURI(xsdPath);
        Resource r = loadResource(uri, "xsd", rs);
        // Loads every proxy in the set before the schema is walked, so imported schemas are
        // available to the recursive walk.
        EcoreUtil.resolveAll(rs);
       
        XSDSchema schem = ((XSDResourceImpl)r).getSchema();
       
        getRootElementName(schem, result, new HashSet<XSDSchema>());   
       
        return result;
    }
   
   
    /**
     * The visited set ends the recursion when schemas import each other and keeps each schema from
     * adding its names twice; the same name can still appear once per schema. Content other than
     * element declarations and imports is ignored.
     */
    public static void getRootElementName(XSDSchema schem, List<String> list, Set<XSDSchema> set) {
        if (set.contains(schem)) {
            return;
        } else {
            set.add(schem);
        }
       
        for (XSDSchemaContent content : schem.getContents()) {
           if (content instanceof XSDElementDeclaration) {
                XSDElementDeclaration xsdElt = (XSDElementDeclaration)content;
                list.add(xsdElt.getName());
            } else if (content instanceof XSDImportImpl) {
                XSDImportImpl xsdImport = (XSDImportImpl) content;
                // importSchema resolves the import on demand; a null result means it could not be
                // resolved and that import is skipped.
                XSDSchema imported = xsdImport.importSchema();               
                if (imported != null) {
                    getRootElementName(imported, list, set);
                }
            }
        }   
    }
   
    public static String reverseNameSpace(XSDSchema xsdSchema, MdNode node) {
        
        // Each prefix-to-URI pair is registered with create set, so node gets one namespace child
        // per URI not already in nameSpaceCache.
        Map<String, String> namespaces = xsdSchema.getQNamePrefixToNamespaceMap();
        addNamespaces(node, namespaces, true);

        List<XSDSchemaContent> list = xsdSchema.getContents();
        // Imported schemas' namespaces are added only when the first content item is an import;
        // once that holds, every import in the list is scanned.
        if (list != null && !list.isEmpty() && list.get(0) instanceof XSDImport) {

            for (XSDSchemaContent xsdsc : list) {
                if (xsdsc instanceof XSDImport) {
                    XSDImportImpl imp = (XSDImportImpl) xsdsc;
                    // Null when the import did not resolve; its namespaces are then left out.
                    XSDSchema importedSchema = imp.getResolvedSchema();
                    if (importedSchema != null) {
                        addNamespaces(node, importedSchema.getQNamePrefixToNamespaceMap(), true);
                    }
                }
            }
        }
        
        // Only an explicit qualified or unqualified default sets prefixForElement; a null form
        // leaves the attribute unset.
        XSDForm elementForm = xsdSchema.getElementFormDefault();
        if (elementForm != null) {
            if (elementForm == XSDForm.QUALIFIED_LITERAL) {
                node.setAttribute("prefixForElement", "qualified", false);
            } else if (elementForm == XSDForm.UNQUALIFIED_LITERAL) {
                node.setAttribute("prefixForElement", "unqualified", false);
            }
        }
        
        XSDForm attributeForm = xsdSchema.getAttributeFormDefault();
        if (attributeForm != null) {
            if (attributeForm == XSDForm.QUALIFIED_LITERAL) {
                node.setAttribute("prefixForAttribute", "qualified", false);
            } else if (attributeForm == XSDForm.UNQUALIFIED_LITERAL) {
                node.setAttribute("prefixForAttribute", "unqualified", false);
            }
        }
        
        // Can be null for a schema without a target namespace; callers store it and compare
        // element and attribute namespaces against it.
        return xsdSchema.getTargetNamespace();
    }
   
    /**
     * Raverse le xsd dans le model et sur la racin root.
     * @param xsdStream
     * @param root
     * @throws IOException
     */
    public static MdNode reverse(InputStream xsdStream, MdNode root, int depth, boolean reverseFixedAttributes) throws IOException, XPathExpressionException {
        
        // On initialise la map des namesapce
        initNamesapce(root);

        // On lit le xsd
        XSDSchema xsdSchema = null;

        // Remains null when the schema has no top-level element declaration.
        MdNode result = null;

        // Registers the XSD factory in the global registry for the xsd extension, so the lookup
        // below and any schemas loaded later get an XSDResourceImpl.
        Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new org.eclipse.xsd.util.XSDResourceFactoryImpl());
        
        ResourceSet resourceSet = new ResourceSetImpl();

        // On charge le fichier
        Resource.Factory resourceFactory = resourceSet.getResourceFactoryRegistry().getFactory(URI.createFileURI("foo.xsd"), null);
        // The stream carries no location of its own, so the resource is created under the fixed
        // file URI foo.xsd.
        XSDResourceImpl xsdMainResource = (XSDResourceImpl) resourceFactory.createResource(URI.createFileURI("foo.xsd"));

        resourceSet.getResources().add(xsdMainResource);
        xsdMainResource.load(xsdStream, resourceSet.getLoadOptions());

        xsdSchema = xsdMainResource.getSchema();
        // A schema with no EMF content ends the method early; end() still clears the maps that
        // initNamesapce filled, and null is returned.
        if (xsdSchema.eContents().isEmpty()) {
            // The schema is fully empty : abort the schema reversing
           end();
           return null;
        }
        // The collected names are thrown away; the call walks every import through importSchema so
        // imported schemas are loaded before the loop below iterates over the set's resources.
        getRootElementName(xsdSchema, new ArrayList<String>(), new HashSet<XSDSchema>());   
        
        // Visits each XSD resource in the set, the main schema and every schema loaded through
        // imports.
        Iterator<Resource> resources = resourceSet.getResources().iterator();
        while (resources.hasNext()) {
            Resource resource = resources.next();
            if (resource instanceof XSDResourceImpl) {
                XSDResourceImpl xsdResource = ((XSDResourceImpl) resource);
                xsdSchema = xsdResource.getSchema();
                for (Iterator iterator = xsdSchema.getContents().iterator(); iterator.hasNext(); ) {
                    XSDSchemaContent content = (XSDSchemaContent) iterator.next();

                    // On est sur le xsd ou subsidiaire ?
                    if (content instanceof XSDElementDeclaration) {
                        XSDElementDeclaration xsdElt = (XSDElementDeclaration) content;
                        // Each top-level element gets a fresh depth-0 copy of root, so when
                        // several are declared, only the tree built for the last one is returned.
                        result = root.copy(0);
                        result.setSubstituteContainer(root.getSubstituteContainer());
                        // Namespaces and form defaults are recorded on the copy, not on the
                        // caller's root node.
                        String targetNamespace = reverseNameSpace(xsdSchema, result);
                        result.setAttribute("targetNamespace", targetNamespace, false);
                        // The walk starts at position 0 with an empty open-type map.
                        // schemaPerNamespace is null, so element simple types are used as they
                        // were resolved.
                        reverseConcreteElement(result, xsdElt, 0, targetNamespace, new HashMap<XSDComplexTypeDefinition, Integer>(), depth, reverseFixedAttributes, null);
                    }
                }
            }
        }
        end();


        return result;
    }
   
    /**
     * Creation a partir d'un xsd
     * @param xsdPath
     * @param root
     * @throws IOException
     */
    public static MdNode reverse(String xsdPath, String rootName, MdNode root, int depth, boolean reverseFixedAttributes, boolean performIncrementalReverse) throws IOException, URISyntaxException, XPathExpressionException {
        // On initialise la map des namesapce
        initNamesapce(root);

        // On lit le xsd
        XSDSchema xsdSchema = null;

        MdNode result = null;

        // Accepts either a local file path or a URL; see getURI.
        URI uri = getURI(xsdPath);

        // Same global registration as in the stream variant, needed before loadResource looks up
        // the factory.
        Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new org.eclipse.xsd.util.XSDResourceFactoryImpl());

        ResourceSet resourceSet = new ResourceSetImpl();
        // On charge le fichier
        XSDResourceImpl xsdMainResource = (XSDResourceImpl) loadResource(uri, "xsd", resourceSet);
        xsdSchema = xsdMainResource.getSchema();
        // Walks the imports only to load them into resourceSet, as in the stream variant; the
        // names are discarded.
        getRootElementName(xsdSchema, new ArrayList<String>(), new HashSet<XSDSchema>());
        Iterator<Resource> resources = resourceSet.getResources().iterator();
        while (resources.hasNext()) {
            Resource resource = resources.next();
            if (resource instanceof XSDResourceImpl) {
                XSDResourceImpl xsdResource = ((XSDResourceImpl) resource);
               
                xsdSchema = xsdResource.getSchema();
                for (Iterator iterator = xsdSchema.getContents().iterator(); iterator.hasNext(); ) {
                    XSDSchemaContent content = (XSDSchemaContent) iterator.next();

                    // On est sur le xsd ou subsidiaire ?
                    if (content instanceof XSDElementDeclaration) {
                        XSDElementDeclaration xsdElt = (XSDElementDeclaration) content;

                        // Only a top-level element whose name equals rootName is reversed. When no
                        // schema declares it the result is null, and when several do, the last one
                        // visited wins.
                        if (xsdElt.getName().equals(rootName)) {
                            result = root.copy(0);
                            result.setSubstituteContainer(root.getSubstituteContainer());
                            String targetNamespace = reverseNameSpace(xsdSchema, result);
                            result.setAttribute("targetNamespace", targetNamespace, false);
                            reverseConcreteElement(result, xsdElt, 0, targetNamespace, new HashMap<XSDComplexTypeDefinition, Integer>(), depth, reverseFixedAttributes, null);
                        }
                    }
                }
            }
        }

        // Clears the shared maps even when no element matched.
        end();
        return result;
    }

   
   
    /**
     * Climbs the base-type chain until it reaches a type in the XML Schema namespace. It returns
     * null when the chain reaches anySimpleType or anyType first, or has no base. Example: Code
     * restricts ShortString, which restricts xs:string; the walk goes Code, ShortString, xs:string
     * and returns xs:string.
     */
    public static XSDTypeDefinition getFirstXSDTypeDefinition1(XSDTypeDefinition type) {
        if(type.getTargetNamespace() !=null && type.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema")){
            return type;
        }
        XSDTypeDefinition baseType = type.getBaseType();
        // Stops before anySimpleType and anyType, so a user type whose chain ends at those roots
        // yields null instead of a built-in type.
        if (baseType != null && !baseType.getName().equals("anySimpleType") && !baseType.getName().equals("anyType")) {
            return getFirstXSDTypeDefinition1(type.getBaseType());
        }

        return null;
    }
   
    public static XSDTypeDefinition getFirstXSDTypeDefinition2(XSDTypeDefinition type) {
        // Pure delegate; both names give the same result.
        return getFirstXSDTypeDefinition1(type);
    }

   
    /**
     * Appends the EMF contents of type and then those of each base type, derived level first; the
     * removeAll keeps an item from appearing twice by moving it to its latest position. The check
     * on getBaseType() != type stops at a type that is its own base.
     */
    private static void findAllContents(List list, XSDTypeDefinition type) {
        if (type != null) {
            list.removeAll(type.eContents());
            list.addAll(type.eContents());
            if (type.getBaseType() != null && type.getBaseType() != type) {
                findAllContents(list, type.getBaseType());
            }
        }
    }
   
    /**
     * Fills list from type up to its root ancestor, derived first; the V1 ordering walks this list
     * backwards.
     */
    private static void findHierarchy(List list, XSDTypeDefinition type) {
        if (type != null) {
            list.add(type);
            if (type.getBaseType() != null && type.getBaseType() != type) {
                findHierarchy(list, type.getBaseType());
            }
        }
    }


   
    /**
     * Lecture d'un element
     * @param parent
     * @param concrete
     * @param currentComplexDef
     * @param reverseFixedAttributes
     */
    public static MdNode reverseConcreteElement(MdNode parent, XSDConcreteComponent concrete, int position, String targetNamespace, Map<XSDComplexTypeDefinition, Integer> currentComplexDef, int depth, boolean reverseFixedAttributes, Map<String, XSDSchema> schemaPerNamespace) {
        // target is the component being handled. A particle is unwrapped to its term while the
        // particle is kept for its occurrence bounds. result is the node created for this
        // component, and children are the components the method recurses into afterwards.
        Object target = concrete;
        List children = new ArrayList();
        MdNode result = null;
        XSDParticle particle = null;
        if (target instanceof XSDParticle) {
            particle = (XSDParticle) target;
            target = ((XSDParticle) target).getTerm();
        }
        // SOAP array contains a simple element of itemized type linked to a XSD complex type
        String name = soapArray.get(target);
        // A type registered in soapArray by an earlier arrayType attribute becomes an all wrapper
        // holding one repeating item element; removing the entry makes this happen once per
        // registration. When the type is complex, the complex-type branch below then hangs its
        // contents under that item element, because result is no longer null.
        if (target != null && name != null) {
            result = MdFactoryHelper.createMdNode("com.stambia.xml.all");

            if (parent != null) {
                parent.getNode().add(result);
            }
            parent = result;
            // The wrapper keeps -10 because the position set at the end of this method goes to
            // result, which is reassigned to the item element below.
            result.setPosition(new BigInteger("-10"));
            result.setAttribute("minOccurs", "0", false);
            result.setAttribute("maxOccurs", "1", false);

            result = MdFactoryHelper.createMdNode("com.stambia.xml.element");
            result.setName(name);

            soapArray.remove(target);

            if (parent != null) {
                parent.getNode().add(result);
            }
            result.setAttribute("minOccurs", "0", false);
            // -1 is the same value XSDParticle.getMaxOccurs returns for an unbounded particle, so
            // the item element reads as unbounded.
            result.setAttribute("maxOccurs", "-1", false);

            XSDTypeDefinition type = getFirstXSDTypeDefinition1((XSDTypeDefinition) target);
            if (type != null) {
                result.setAttribute("type", type.getName(), false);
            }

            result.setAttribute("isNillable", "true", false);

            // Compares the array type with its built-in ancestor; with forceOriginalType off,
            // originalType is written only when the two differ.
            if (forceOriginalType || target != type) {
                setOriginalType(result, (XSDTypeDefinition) target);
            }
        }
        // Pour la gestion des xsd:complexType definit directement sous l'element root
        XSDComplexTypeDefinition additionalDefinition = null;
        if (target instanceof XSDElementDeclaration) {
           // For XSD, init the root tag with the specific definition type. For wsdl, let's keep subelement has standard elements
            if (parent.getDefType().equals("com.stambia.xml.xsd")) {
                result = MdFactoryHelper.createMdNode("com.stambia.xml.root");               
            } else {
                result = MdFactoryHelper.createMdNode("com.stambia.xml.element");
            }
            if (((XSDElementDeclaration) target).getName() != null) {
                result.setName(((XSDElementDeclaration) target).getName());
            }
          
            // Can be an anonymous type declared inline under the element, or null when no type is
            // resolved.
            XSDTypeDefinition elementType = ((XSDElementDeclaration) target).getTypeDefinition();
            // Must get the XSD from the namespace to get the required object instance     
            if (schemaPerNamespace != null && elementType instanceof XSDSimpleTypeDefinition) {
                String namespace = ((XSDSimpleTypeDefinition) elementType).getTargetNamespace();
                String typeName = ((XSDSimpleTypeDefinition) elementType).getName();
                XSDSchema schem = schemaPerNamespace.get(namespace);
                if (schem != null && namespace != null && typeName != null) {
                    for (XSDTypeDefinition t : schem.getTypeDefinitions()) {
                        if (t.getName().equals(typeName)) {
                            elementType = t;
                            break;
                        }
                    }
                }
            }

            if (parent != null) {
                parent.getNode().add(result);

                // Documentation and appinfo children are added before the element's own attributes
                // are set.
                reverseAnnotation((XSDConcreteComponent) target, result);
                // Set IsNillable
                // Only if the isNillable is set on the XS:ELEMENT
                if (((XSDElementDeclaration) target).isSetNillable()) {
                    result.setAttribute("isNillable", String.valueOf(((XSDElementDeclaration) target).isNillable()), false);
                }
                // Le namespace est différent
                String namespace = ((XSDElementDeclaration) target).getTargetNamespace();
                // Written only for elements outside the root target namespace; a null namespace on
                // either side leaves it unset.
                if (targetNamespace != null && namespace != null && !targetNamespace.equals(namespace)) {
                    result.setAttribute("namespace", namespace, false);
                }

                // Only elements reached through a particle carry bounds; top-level elements have
                // none. maxOccurs="unbounded" is stored as "-1".
                if (particle != null) {
                    result.setAttribute("minOccurs", new Integer(particle.getMinOccurs()).toString(), false);
                    result.setAttribute("maxOccurs", new Integer(particle.getMaxOccurs()).toString(), false);
                }
            }
           
                        
            // Type simple
            if (elementType instanceof XSDSimpleTypeDefinition) {
                // The type attribute holds the built-in ancestor's name: a restriction of
                // xs:string gets "string". It stays unset when the chain ends at anySimpleType.
                XSDTypeDefinition type = getFirstXSDTypeDefinition1(elementType);
                if (type != null) {
                    String typeName = type.getName();
                    result.setAttribute("type", typeName, false);
                }

                if (forceOriginalType || elementType != type) {
                    setOriginalType(result, elementType);
                }
            }
            
           // From here target is the element's type, so the open-type counting below tracks
           // complex types rather than element declarations.
           target = elementType;
           
           if (target instanceof XSDComplexTypeDefinition ) {
            // A type attribute is set only when the chain ends at a built-in simple type. Example:
            // a complex type with simple content extending xs:decimal gets type "decimal".
            XSDTypeDefinition type = getFirstXSDTypeDefinition1(elementType);

            if (type != null && type != target && ! ( type instanceof XSDComplexTypeDefinition)) {
                    String typeName = type.getName();
                    result.setAttribute("type", typeName, false);
                }
                if (forceOriginalType || elementType != type) {
                    setOriginalType(result, elementType);
                }
                children = new ArrayList();
            
                // The parent's INTERNAL_XSD_REVERSE_VERSION selects the child ordering: NONE keeps
                // the older order, V1 puts inherited content first.
                switch (getReverseVersion(parent)) {
                    case NONE: {
                        // NONE order: contents of the type and then of each base, derived first,
                        // with attribute uses moved to the end.
                        if (target instanceof XSDComplexTypeDefinition) {
                            findAllContents(children, (XSDComplexTypeDefinition) target);

                            // Add the attributes without keeping the previous values (fix for referenced complex type which is the same in derived types )
                            children.removeAll(((XSDComplexTypeDefinition) target).getAttributeUses());
                            children.addAll(((XSDComplexTypeDefinition) target).getAttributeUses());

                        }
                        break;
                    }
                    case V1:
                    default: {
                        // inject the hierachy
                        List<XSDTypeDefinition> hierarchy = new ArrayList<>();
                        // V1 walks the hierarchy from the root ancestor down to the target, so
                        // base contents precede derived ones. Attribute contents of every level
                        // are taken out and put at the front: Base with attribute a and Derived
                        // with attribute b give [a, b, then Base's other contents, then
                        // Derived's].
                        if (target instanceof XSDComplexTypeDefinition) {
                            findHierarchy(hierarchy, (XSDComplexTypeDefinition) target);
                            List attributes = new ArrayList<>();
                            for (int k = hierarchy.size() - 1; k >= 0; k--) {
                                XSDTypeDefinition ancestor = hierarchy.get(k);
                                children.addAll(ancestor.eContents());
                                if (ancestor instanceof XSDComplexTypeDefinition) {
                                    children.removeAll(((XSDComplexTypeDefinition) ancestor).getAttributeContents());
                                    attributes.addAll(((XSDComplexTypeDefinition) ancestor).getAttributeContents());
                                }
                            }
                            children.addAll(0, attributes);
                        }
                        break;
                    }
                }
           } else if (target == null) {
               // An element without a resolved type gets no children.
               children = new ArrayList();
           } else {
               // A simple type's EMF contents are walked; components that match none of the
               // branches below create no node.
               children = ((XSDConcreteComponent) target).eContents();
           }
        } else if (target instanceof XSDComplexTypeDefinition) {
            // A complex type reached outside an element, for example a SOAP array item type,
            // attaches its contents to the node already created, or to parent when none was.
            if (result == null) {
                result = parent;
            }
            findAllContents(children, (XSDComplexTypeDefinition) target);
           
            // Add the attributes without keeping the previous values (fix for the referenced complex type which is the same for derive types)
            children.removeAll(((XSDComplexTypeDefinition) target).getAttributeUses());
            children.addAll(((XSDComplexTypeDefinition) target).getAttributeUses());

        } else if (target instanceof XSDParticle) {

        } else if (target instanceof XSDModelGroup && ((XSDConcreteComponent) target).eContents().size() > 0
                && !(((EObject) ((XSDConcreteComponent) target).eContents().get(0)).eContents().size() > 0
                && ((EObject) ((XSDConcreteComponent) target).eContents().get(0)).eContents().get(0) instanceof XSDWildcard
                )) {
            // Le parent sera la séquence
            // Création du contener
            if (((XSDModelGroup) target).getCompositor().equals(XSDCompositor.SEQUENCE_LITERAL)) {
                // Reached only for a non-empty group whose first particle does not wrap a wildcard
                // (xs:any); other groups create no node and their particles are not walked.
                result = MdFactoryHelper.createMdNode("com.stambia.xml.sequence");
            } else if (((XSDModelGroup) target).getCompositor().equals(XSDCompositor.CHOICE_LITERAL)) {
                result = MdFactoryHelper.createMdNode("com.stambia.xml.choice");
            } else if (((XSDModelGroup) target).getCompositor().equals(XSDCompositor.ALL_LITERAL)) {
                result = MdFactoryHelper.createMdNode("com.stambia.xml.all");
            } else {
                java.util.logging.Logger.getLogger(XmlUtil.class.getName()).warning("Erreur de groupe");
            }

            if (parent != null) {
                parent.getNode().add(result);
                if (particle != null) {
                    result.setAttribute("minOccurs", new Integer(particle.getMinOccurs()).toString(), false);
                    result.setAttribute("maxOccurs", new Integer(particle.getMaxOccurs()).toString(), false);
                }
            }
            // Each particle is later unwrapped to its term in the recursive call.
            children = (((XSDModelGroup) target).getParticles());
        } else if (target instanceof XSDAttributeUse) {

            result = MdFactoryHelper.createMdNode("com.stambia.xml.attribute");

            // A ref attribute has no name on its content, so the resolved declaration's name is
            // used instead.
            result.setName(((XSDAttributeUse) target).getContent().getName());
            if (result.getName() == null) {
                result.setName(((XSDAttributeUse) target).getAttributeDeclaration().getName());
            }
            parent.getNode().add(result);

            reverseAnnotation(concrete, result);
            // Le namespace est différent
            String namespace = ((XSDAttributeUse) target).getAttributeDeclaration().getTargetNamespace();
            // The namespace is written when it differs from the root target namespace, and also
            // for every ref attribute even when it matches, such as a reference to xml:lang.
            if ((targetNamespace != null && namespace != null && !targetNamespace.equals(namespace)) // Pour les xs:any il n'y a pas de namespace
                    || (((XSDAttributeUse) target).getContent().isAttributeDeclarationReference())) {
                result.setAttribute("namespace", namespace, false);
            }

            XSDTypeDefinition type = null;

            if (((XSDAttributeUse) target).getAttributeDeclaration().getType() != null) {
                // Attribute types are reduced to their built-in ancestor, as for elements.
                type = getFirstXSDTypeDefinition1(((XSDAttributeUse) target).getAttributeDeclaration().getType());
            }

            if (type != null) {
                String typeName = type.getName();
                result.setAttribute("type", typeName, false);
            }

            if (forceOriginalType || ((XSDAttributeUse) target).getAttributeDeclaration().getType() != type) {
                setOriginalType(result, ((XSDAttributeUse) target).getAttributeDeclaration().getType());
            }
            // The use category name, such as optional, required or prohibited, is copied only when
            // it is non-empty.
            String use = ((XSDAttributeUse) target).getUse().getName();
            if (use != null && !use.isEmpty() ) {
              result.setAttribute("use", use, false); 
            }
         
            children = ((XSDConcreteComponent) target).eContents();
        }

        // Counts only the components actually recursed into, so sibling positions run 0, 1, 2
        // without gaps.
        int index = 0;
        List expandedChildren = new ArrayList();
        for (Object child : children) {
            if (child instanceof XSDParticle) {
                // A group whose own contents list is empty is not walked as a node; its particles
                // are spliced in at this level, skipping any already present in children so none
                // is reversed twice.
                if (((XSDParticle) child).getContent() instanceof XSDModelGroup && ((XSDModelGroup) ((XSDParticle) child).getContent()).getContents().isEmpty()) {
                    // ignoré le groupe mais uniquement si il n'est pas un enfant d'un autre groupe parent lui même ignoré. ce contrôle
                    // est effectué en verifiant si le particlee du model n'est pas un enfant de la séquence
                    for (Object o : ((XSDModelGroup) ((XSDParticle) child).getContent()).getParticles()) {
                        if (!children.contains(o)) {
                            expandedChildren.add(o);
                        }                   
                    }
                } else {
                    expandedChildren.add(child);
                }
           } else if (child instanceof XSDAttributeUse) {
               try {
                   // For a SOAP-encoded arrayType attribute, the item type is registered in
                   // soapArray under "item" and added as an extra child ahead of the attribute, so
                   // the recursion builds the repeating item element in the branch at the top. A
                   // lookup failure is printed and the attribute is still added.
                   XSDTypeDefinition arrayType = getArrayType((XSDAttributeUse) child);
                   if (arrayType != null) {
                       soapArray.put(arrayType, "item");
                   }
                   if (arrayType != null) {
                       expandedChildren.add(arrayType);
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
               expandedChildren.add(child);
            } else {
               expandedChildren.add(child);
           }
        }

        //On verifie si on a déja travaillé sur ce type  et a combien de niveau.
        //Si c'est moins que la profondeur on continue.
        if (currentComplexDef.get(target) == null || !currentComplexDef.get(target).equals(depth)) {
            // On ajoute notre complextype au hashMap
            if (target instanceof XSDComplexTypeDefinition) {
                // The map counts how often each complex type is open on the current recursion
                // path. With depth 2 and a type Node containing a Node element, the first Node
                // opens count 1 and the nested one count 2. A third level sees 2 equal to depth,
                // so its node is created but left without children.
                Integer openCount = currentComplexDef.get(target);
                if (openCount == null) {
                 currentComplexDef.put((XSDComplexTypeDefinition) target, 1);
                } else {
                    currentComplexDef.put((XSDComplexTypeDefinition) target, openCount+1);
                }
               
            }
            for (Object item : expandedChildren) {

                if (item instanceof XSDConcreteComponent) {
                    reverseConcreteElement(result, (XSDConcreteComponent) item, index++, targetNamespace, currentComplexDef, depth, reverseFixedAttributes, schemaPerNamespace);
                }
            }
            // On enleve notre complextype au hashMap
            if (target instanceof XSDComplexTypeDefinition) {
                // Decremented after the children so the count reflects open ancestors only, and a
                // sibling subtree can expand the same type again.
                Integer openCount = currentComplexDef.get(target);
                currentComplexDef.put((XSDComplexTypeDefinition) target, openCount-1);
            }   
        }
        if (result != null) {
            // Applied to the node returned to the caller, not to an all wrapper created for a SOAP
            // array.
            result.setPosition(new BigInteger(Integer.toString(position)));
        }
       
        return result;
    }

    
    /**
     * Current supported version of the XSD import/reverse algorithm.
     */
    private enum ReverseVersion {
        /**
         * NONE has a null version, so getReverseVersion can only return it through its fallback,
         * never through an equals match.
         */
        NONE(null), V1("1");
        
        String version;
        
        ReverseVersion( String version) {
            this.version = version;
        }
    }
    
    /**
     * Return the reverse version used on the metadata for reference.
     * 
     * @param parent the current parent node
     * @return
     */
    private static ReverseVersion getReverseVersion(MdNode parent) {
        try {
            
            // An empty or unrecognised value matches no constant and falls through to NONE.
            String value = parent.evaluateXpathExpressionCached("INTERNAL_XSD_REVERSE_VERSION", "");
            
            for (ReverseVersion v : ReverseVersion.values()) {
                if (value.equals(v.version)) {
                    return v;
                }
            }
        } catch (XPathExpressionException e) {
            // An XPath failure is logged and also treated as NONE.
            LOGGER.warn("unexpected", e);
        }
        // nothing found, use the old algo mode
        return ReverseVersion.NONE;
    }

    
    /**
     * Ajout ou mise a jour du model avec les XSDAnnotation
     *
     * @param concrete
     * @param parent
     */
    private static void reverseAnnotation(XSDConcreteComponent concrete, MdNode parent) {
        // Only element declarations and attribute uses are checked; other components never yield
        // annotation children.
        XSDAnnotation ann = null;

        if (concrete instanceof XSDElementDeclaration) {
            ann = ((XSDElementDeclaration) concrete).getAnnotation();
        } else if (concrete instanceof XSDAttributeUse) {
            ann = ((XSDAttributeUse) concrete).getAttributeDeclaration().getAnnotation();
        }

        if (ann != null) {
            List<Element> elts = ann.getUserInformation();
            int i = 0;
            for (Element elt : elts) {
                // Each documentation element with non-empty text becomes a child named by a
                // 1-based counter that counts only the kept elements, giving "1", "2" and so on.
                if (elt.getLocalName().equals("documentation") && elt.getTextContent() != null && !elt.getTextContent().isEmpty()) {
                    i++;
                    MdNode doc = MdFactoryHelper.createMdNode("com.stambia.xml.documentation");
                    doc.setName(String.valueOf(i));
                    parent.getNode().add(doc);

                    doc.setAttribute("text", elt.getTextContent(), false);

                    String source = elt.getAttribute("source");
                    if (source != null && !source.isEmpty()) {
                        doc.setAttribute("source", source, false);
                    }

                    // The DOM getAttribute returns an empty string when the attribute is absent,
                    // hence the emptiness check.
                    String lang = elt.getAttribute("xml:lang");
                    if (lang != null && !lang.isEmpty()) {
                        doc.setAttribute("lang", lang, false);
                    }
                }
            }

            elts = ann.getApplicationInformation();
            // appinfo numbering restarts at 1, independent of the documentation children.
            i = 0;
            for (Element elt : elts) {
                if (elt.getLocalName().equals("appinfo") && elt.getTextContent() != null && !elt.getTextContent().isEmpty()) {
                    i++;
                    MdNode appinfo = MdFactoryHelper.createMdNode("com.stambia.xml.appinfo");
                    appinfo.setName(String.valueOf(i));
                    parent.getNode().add(appinfo);

                    appinfo.setAttribute("text", elt.getTextContent(), false);

                    String source = elt.getAttribute("source");
                    if (source != null && !source.isEmpty()) {
                        appinfo.setAttribute("source", source, false);
                    }
                }
            }
        }
    }
   
    /**
     * Writes the declared type's QName with its prefix replaced by the one nameSpaceCache holds
     * for the type's namespace, so originalType uses the prefixes of the model's namespace nodes.
     * Example: "tns:Code" with the namespace mapped to "ns_2" becomes "ns_2:Code", and an
     * unprefixed "Code" also becomes "ns_2:Code". Types without a QName get nothing.
     */
    public static void setOriginalType(MdNode result, XSDTypeDefinition type) {
       if(type !=null ) {
            String namespace = type.getTargetNamespace();
            String qname = type.getQName();
            if (qname != null) {
                String prefix = null;
                if (nameSpaceCache != null) {
                  prefix = nameSpaceCache.get(namespace);
                }               
                if (prefix != null && !qname.startsWith(prefix + ":")) {
                  if (qname.contains(":")) {
                    // The pattern matches only the leading prefix up to the first colon, so the
                    // local part is kept.
                    qname = qname.replaceFirst("[^:]+:", prefix + ":");
                  } else {
                    qname = prefix + ":" + qname;
                  }
                }
                result.setAttribute("originalType", qname, false);
            }
        }     
    }
    

    private static XSDTypeDefinition getNamedType(String qname, ResourceSet rs) {
        // Filled once per walk from every WSDL schema and XSD resource in rs, keyed by QName
        // string; initNamesapce sets it back to null so the next walk rebuilds it.
        if (loadAllType == null) {
            loadAllType = new HashMap<String, XSDTypeDefinition>();
            for (Resource resource : rs.getResources()) {
                if (resource instanceof WSDLResourceImpl) {
                    for (Object extElement : ((WSDLResourceImpl) resource).getDefinition().getTypes().getExtensibilityElements()) {
                        if (extElement instanceof XSDSchemaExtensibilityElement) {
                            for (XSDTypeDefinition schemaType : ((XSDSchemaExtensibilityElement) extElement).getSchema().getTypeDefinitions()) {
                                loadAllType.put(schemaType.getQName(), schemaType);
                            }
                            for (XSDTypeDefinition schemaType : ((XSDSchemaExtensibilityElement) extElement).getSchema().getSimpleTypeIdMap().values()) {
                                loadAllType.put(schemaType.getQName(), schemaType);
                            }
                        }
                    }
                }
                if (resource instanceof XSDResourceImpl) {
                    for (XSDTypeDefinition schemaType : ((XSDResourceImpl) resource).getSchema().getTypeDefinitions()) {
                        loadAllType.put(schemaType.getQName(), schemaType);
                    }
                    for (XSDTypeDefinition schemaType : ((XSDResourceImpl) resource).getSchema().getSimpleTypeIdMap().values()) {
                        loadAllType.put(schemaType.getQName(), schemaType);
                    }
                }
            }
        }
        XSDTypeDefinition type = loadAllType.get(qname);
        // On a cache miss the name is resolved against the first XSD resource; a hit is cached,
        // while a miss stays null and is not cached.
        if (type == null) {
            // Only the first XSD resource is used to resolve the type
            for (Resource re : rs.getResources()) {
                if (re instanceof XSDResourceImpl) {
                    if (qname.indexOf(':')>-1) {
                        // Example: "xsd:int" splits into prefix "xsd" and local "int".
                        String prefix = qname.substring(0, qname.indexOf(':'));
                        String local = qname.substring(qname.indexOf(':')+1);
                        String namespaceUri = null;
                        // Reverse lookup from prefix to URI through the prefixes chosen by
                        // addNamespace; the first URI with a matching prefix wins.
                        for (String uri : nameSpaceCache.keySet()) {
                            String knownPrefix = nameSpaceCache.get(uri);
                            if (knownPrefix != null && knownPrefix.equals(prefix)) {
                                namespaceUri = uri;
                                break;
                            }
                        }
                        if (namespaceUri != null) {
                            type = ((XSDResourceImpl) re).getSchema().resolveTypeDefinition(namespaceUri, local);              
                        } else {
                            type = ((XSDResourceImpl) re).getSchema().resolveTypeDefinition(local);
                        }
                    } else {
                       type = ((XSDResourceImpl) re).getSchema().resolveTypeDefinition(qname);
                    }
                    if (type != null) {
                        loadAllType.put(qname, type);
                    }
                    break;
                }
            }
        }
        return type;
    }
   
    private static XSDTypeDefinition getArrayType(XSDAttributeUse attr) {
        // The name and namespace come from the attribute content, or from the resolved declaration
        // when the content is a ref with no name.
        String name = attr.getContent().getName();
        String uri = attr.getContent().getTargetNamespace();
        if (name == null) {
            name = attr.getAttributeDeclaration().getName();
            uri = attr.getAttributeDeclaration().getTargetNamespace();
        }

        // Only the SOAP encoding arrayType attribute qualifies; any other attribute returns null.
        if (name.equals("arrayType") && uri != null && uri.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
            Node arrayTypeAttribute = attr.getElement().getAttributes().getNamedItemNS("http://schemas.xmlsoap.org/wsdl/", "arrayType");
            if (arrayTypeAttribute != null) {
                String val = arrayTypeAttribute.getNodeValue();
                // The brackets are stripped before the lookup: "tns:Item[]" becomes "tns:Item".
                String qname = val.replace("[]", "");
                return getNamedType(qname, attr.eResource().getResourceSet());
            }
        }
        return null;
    }
   
    /**
     * Charge les namespace dans le metadata du root
     * @param node
     * @throws XPathExpressionException
     */
    public static void initNamesapce(MdNode node) throws XPathExpressionException {
        // Starts a walk with a fresh prefix cache, a null type cache that getNamedType rebuilds
        // lazily, and an empty SOAP array map.
        nameSpaceCache = new HashMap<String, String>();
        loadAllType = null;

        soapArray = new HashMap<XSDTypeDefinition, String>();

        // Namespaces already declared on the root node are registered with create off, so they
        // take their prefixes from the node without adding duplicate namespace children.
        List<MdNode> namespaces = (List<MdNode>) node.evaluateMdSet("namespace");
        for (MdNode namespace : namespaces) {
            String uri = namespace.evaluate("@name");
            String prefix = namespace.evaluate("@prefix");
            // If the prefix is already taken, a unique prefix is generated so all namespaces have different prefixes
            addNamespace(node, uri, prefix, false);
        }

    }
    
    /**
     * Lancer aprés le parse
     */
    public static void end() {
        // Assumes initNamesapce has run since the last end call, since nameSpaceCache is cleared
        // without a null check.
        nameSpaceCache.clear();
        if (loadAllType != null) {
            loadAllType.clear();
        }
        if (soapArray != null) {
            soapArray.clear();
        }
    }
   
    private static void addNamespaces(MdNode node, Map<String, String> map, boolean create) {

        if (map != null) {
            // Every prefix of the map is passed on with the same create flag; a null map adds
            // nothing.
            for (String prefix : map.keySet()) {
                addNamespace(node, map.get(prefix), prefix, create);
            }
        }
    }

    private static void  addNamespace(MdNode node, String uri, String prefix, boolean create) {
        // Null URIs are ignored, and a URI already in the cache returns at once, keeping the
        // prefix it got first.
        if (uri != null) {

            Set<String> allPrefix = new HashSet<String>();

            for (String knownUri : nameSpaceCache.keySet()) {
                if (knownUri.equals(uri)) {
                    return;
                }
                allPrefix.add(nameSpaceCache.get(knownUri));
            }

            // Namespace that is new, let's add it with a unique prefix
            if (prefix == null || prefix.isEmpty()) {
                // An empty prefix defaults to xsd for the XML Schema namespace and to ns for any
                // other namespace.
                if (uri.equals("http://www.w3.org/2001/XMLSchema")) {
                    prefix = "xsd";
                } else {
                    prefix = "ns";
                }
            }
            String newPrefix = prefix;
            int i = 2;
            // A taken prefix gets a numeric suffix starting at 2: with tns and tns_2 both taken,
            // the result is tns_3.
            while (allPrefix.contains(newPrefix)) {
                newPrefix = prefix + "_" + (i++);
            }
            nameSpaceCache.put(uri, newPrefix);
            // With create set, the namespace is also recorded as a child node named by its URI,
            // carrying the chosen prefix.
            if (create) {
                MdNode namespace = MdFactoryHelper.createMdNode("com.stambia.xml.namespace");
                node.getNode().add(namespace);
                namespace.setName(uri);
                namespace.setAttribute("prefix", newPrefix, false);
            }
        }
    }

   
    /**
     * Builds the EMF URI of a file path or of an URL
     * @param path
     * @throws IOException
     * @throws URISyntaxException
     */
    public static URI getURI(String path) throws IOException, URISyntaxException {
        File file = new File(path);
        // An existing file becomes a file URI of its canonical path; anything else must parse as a
        // URL, or a MalformedURLException is thrown.
        if (file.isFile()) {
            return URI.createFileURI(file.getCanonicalFile().toString());
        }
        URL url = new URL(path);
        // Manage the encoding for the space
        java.net.URI uri = new java.net.URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        // The multi-argument java.net.URI constructor percent-encodes illegal characters, so a
        // path "a b.xsd" becomes "a%20b.xsd".
        return URI.createURI(uri.toASCIIString());
    }

    /**
     * Called exactly once inside the progress dialog, receiving that dialog's monitor.
     */
    public static interface Reverser {
        public MdNode reverse(IProgressMonitor monitor) throws Exception;
    }

    public static void incrementalReverse(final Shell shell, final String filePath, final Reverser reverse, final DocumentRoot root, final boolean deleteUnexistantAttributeBoo, final boolean deleteUnexistantElementBoo, final List<String> excludeAttributeToUpdate, final boolean performIncrementalReverse) {
        try {
            // With fork and cancelable both false, the runnable runs in the UI thread and cannot
            // be cancelled from the dialog.
            new ProgressMonitorDialog(shell).run(false, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {                       
                        MdNode node = reverse.reverse(monitor);
                        if (!performIncrementalReverse) {
                            // We have only to import the node : no need to do an incremental reverse
                            return;
                        }

                        monitor.beginTask(Messages.XmlUtil_102, IProgressMonitor.UNKNOWN);
                        monitor.subTask(null);

                        // Null means nothing is deleted. Otherwise the keys are node definition
                        // types: element and the three group kinds when deleting elements,
                        // attribute when deleting attributes.
                        Map<String, Boolean> incrementalDelete = null;
                        if (deleteUnexistantAttributeBoo || deleteUnexistantElementBoo) {
                            incrementalDelete = new HashMap<>();
                            if (deleteUnexistantElementBoo) {
                                incrementalDelete.put("com.stambia.xml.element", true);
                                incrementalDelete.put("com.stambia.xml.sequence", true);
                                incrementalDelete.put("com.stambia.xml.choice", true);
                                incrementalDelete.put("com.stambia.xml.all", true);
                            }
                            if (deleteUnexistantAttributeBoo) {
                                incrementalDelete.put("com.stambia.xml.attribute", true);
                            }
                        }
                        HashMap<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
                        // The freshly reversed node is paired with the document's existing root
                        // node as the starting match for the merge.
                        reversedMap.put(node, root.getNode());
                        final IncrementalReverser ir = new IncrementalReverser(root, reversedMap,  excludeAttributeToUpdate, true, null, incrementalDelete, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
                        monitor.subTask("count element to reverse");
                        ir.reverse();
                    } catch (Exception e) {
                        // Errors are shown in a dialog and logged through Activator; an exception
                        // without a message gets the generic Messages texts instead.
                        if (e.getMessage() != null) {
                            MessageDialog.openError(shell, Messages.XmlUtil_2, e.getMessage());
                            Activator.error(Messages.XmlUtil_0, e);
                            e.printStackTrace();
                        } else {
                            MessageDialog.openError(shell, Messages.XmlUtil_115, Messages.XmlUtil_116);
                            Activator.error(Messages.XmlUtil_117, e);
                            e.printStackTrace();
                        }
                    } finally {
                        // Runs on every exit path, including the early return when no incremental
                        // merge is requested.
                        monitor.done();
                    }

                }
            });
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored before the error is reported.
                Thread.currentThread().interrupt();
            }
            MessageDialog.openError(shell, Messages.XmlUtil_118, e.getMessage());
            Activator.error(Messages.XmlUtil_119, e);
        }
    }

    /**
     * Records every error, fatal error and printed exception in addition to the base handler's
     * reporting; warnings are not recorded.
     */
    public static class CustomErrorHandler extends ErrorHandlerImpl {
           
        List<Throwable> errors = new ArrayList<>();
       
        @Override
        public void error(SAXParseException exception) {
            super.error(exception);           
            errors.add(exception);
        }
       
        @Override
        public void fatalError(SAXParseException exception) throws SAXParseException {
            super.fatalError(exception);
            errors.add(exception);
        }
       
        @Override
        public void printException(Throwable throwable) {
            super.printException(throwable);
            errors.add(throwable);
        }   
       
        public void checkErrors() throws Exception {
            StringBuilder messages = new StringBuilder();
            for (Throwable ex : errors) {
                messages.append(ex.getMessage() + "\\n");
                // The first IOException found, FileNotFoundException included, ends the scan and
                // is wrapped even if other errors came before it; otherwise all messages are
                // joined into one Exception.
                if (ex instanceof FileNotFoundException || ex instanceof IOException) {
                    throw new XmlTrimmDTDParser.AccessResourceException((IOException) ex);           
                }
            }
            if (messages.length() > 0) {
                throw new Exception(messages.toString());
            }
        }
    }
}
