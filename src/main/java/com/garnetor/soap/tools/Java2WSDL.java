package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.Constants;
import com.garnetor.soap.JavaSerializationRepository;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* This class generates WSDL definitions for Java classes.
*/
public class Java2WSDL
{
  private static Category debug = Category.getInstance("SOAP.Java2WSDL");
  private int nextPrefix;
  private Map   typeNamespaces = new HashMap();
  private List  schemaList = new ArrayList();
  private OutputStream out;
  private JavaSerializationRepository sr;
  private OutputStream mapout;
  private Document doc;
  private Element root;
  /**
   * Collected per class and appended to root only after all classes are handled, grouped by kind.
   */
  private Vector messages = new Vector(),  ports = new Vector(),  portTypes = new Vector(),  bindings = new Vector();
  private String  targetNamespace;
  private Schema tnsNamespace;
  private Map customTypes;

  /**
   * Maps each Class to its prefixed SOAP type name, e.g. "tns:MyBean", for reuse within one
   * compile.
   */
  Map reverseTypeNames = new HashMap();

  private static int elementCount,  typeCount;
  private static Set objectMethods = new HashSet();

  static {
    // get names of all methods 'java.lang.Object' has in it
    Method m[] = Object.class.getMethods();
    // Signatures are compared as Method.toString() text, which names the declaring class. A class
    // that overrides toString or equals therefore keeps its own version; only methods inherited
    // from Object match.
    for (int i = 0;i < m.length;i++) objectMethods.add(m[i].toString());
      elementCount  = typeCount  = 0;
  }

  /**
  * Constructs a Java2WSDL.
  *
  * @param targetNS is the target namespace.
  * @param out is the output stream to print to.
  * @param sr is the serialization repository.
  * @param mapout is the file to write the class->QName map to. If Null then no file written.
  */
  public Java2WSDL(String targetNS,
                   OutputStream out,
                   JavaSerializationRepository sr,
                   OutputStream mapout)
  {
    this.targetNamespace = targetNS; this.out = out;

    // if there is no repository, use the default one
    if (sr == null)
      this.sr = new JavaSerializationRepository();
    else
      this.sr = sr;

    this.mapout = mapout;
  }

  /**
   * compile the list of classes passed as parameter
   *
   * @param classes         list of class names
   * @param address         address (url) of this as a SOAP server
   * @param excludeMethods  which methods to exclude or null
   * @param renameMethods   which methods to rename
   * @param loader          class loader to use or null for default
   * @param custom          custom type mapping
   * @param headers         headers to attach to the methods
   *
   * @exception CompilationException On a compilation error.
   */
  public void compile(String[] classes, String address,
    Set excludeMethods, Map renameMethods, ClassLoader loader, 
    Map custom, List headers)
    throws CompilationException
  {
    if (address == null ) address = "urn:put-your-address-here";
    // Caller-supplied collections are used as given and modified: Object's signatures are added to
    // excludeMethods and a byte[] entry may be added to custom.
    if (excludeMethods == null) excludeMethods = new HashSet();
    if (renameMethods  == null) renameMethods  = new HashMap ();
    if (loader == null) loader = getClass().getClassLoader();
    if (custom == null) custom = new HashMap();
    if (headers  == null) headers  = new ArrayList();
    
    // create the minimal default serializer map
    fillDefaultCustomSerializers(custom);
  
    // mark the methods of java.lang.Object as exclude methods
    excludeMethods.addAll(objectMethods);

    // reset the state of the compiler
    messages.clear(); portTypes.clear(); bindings.clear(); ports.clear();
    typeNamespaces.clear(); schemaList.clear();
    elementCount = typeCount = 0;
    customTypes = custom; reverseTypeNames.clear();
    // Automatic schema prefixes restart at tns1 on each compile; "tns" itself belongs to the
    // target namespace schema.
    nextPrefix = 1;

    // create the document (a WSDL file) and the root element
    doc = DOM.newDocument();
    // root must exist before any Schema is constructed, because the Schema constructor declares
    // its prefix on root.
    root = doc.createElement("definitions");
    root.setAttribute("xmlns",Constants.WSDL_NAMESPACE_URI);
    root.setAttribute("xmlns:soap",Constants.WSDL_SOAP_NAMESPACE_URI);
    root.setAttribute("targetNamespace",targetNamespace);
    doc.appendChild(root);

    // create the schema for the target namespace
    tnsNamespace = new Schema("tns",targetNamespace);

    // go through the list of classes
    for (int i = 0;i < classes.length;i++)
      handleClass(classes[i],address,excludeMethods,renameMethods,loader,headers);

    // from all subelements, construct the WSDL file
    insertElements(messages); insertElements(portTypes); insertElements(bindings);
    // The service follows messages, portTypes and bindings; insertSchemata puts types before them.
    Element
      e = doc.createElement("service");
      e.setAttribute("name","JavaClasses");
      root.appendChild(e);
      insertElements(ports,e);

    // add schemata to the WSDL
    insertSchemata();

    // print out the document to the output stream
    printoutWSDL();

    // if requested, print out mapping from Java classes to
    // SOAP type names
    if (mapout != null)
    {
      // This local stream hides the out field.
      PrintStream out = new PrintStream(mapout);
      out.println("<mappings>");

      for (int i = 0;i < schemaList.size();i++)
      {
        Schema schema = (Schema) schemaList.get(i);
        String clazz,name;

        // javaStructures holds pairs, Java class name then SOAP type name, so each pass reads two
        // entries, e.g. <mapping qname="urn:calc:MyBean">foo.MyBean</mapping>.
        for (int j = 0;j < schema.javaStructures.size();)
        {
          clazz = (String) schema.javaStructures.get(j++);
          name = (String) schema.javaStructures.get(j++);

          out.println("    <mapping qname=\"" + schema.targetNamespace + ":" + name + "\">" + clazz + "</mapping>");
        }
      }

      out.println("</mappings>");
    }
  }

  private void fillDefaultCustomSerializers(Map map)
  {
    // "[B" is the JVM name of byte[]. It is mapped to base64 only when the caller has not supplied
    // a mapping of its own.
    if (!map.containsKey("[B"))
      map.put("[B", "http://schemas.xmlsoap.org/soap/encoding/:base64");
  }
  
  private void printoutWSDL() {
    PrintStream pstream = new PrintStream(out);
    pstream.println(SimpleXMLFormatter.format(DOMWriter.toString(root)));
  }

  private void handleClass(String className, String address,
                           Set excludeMethods, Map renameMethods, ClassLoader cf,
                           List headers )
    throws CompilationException
  {
    Element portType = doc.createElement("portType"),
    tmp;

    int i;

    // get the portType and binding names
    String name = className.indexOf('.') < 0 ? className :
                                                className.substring(className.lastIndexOf('.') + 1);

    // Port and portType take the simple class name: "foo.bar.Calc" gives portType and port "Calc"
    // and binding "CalcSOAPBinding".
    debug.debug("Compiling class '"+className+"', port is '"+name+"'");
    portType.setAttribute("name",name);

    Element binding = doc.createElement("binding");
    String bindingName = name+"SOAPBinding";
    binding.setAttribute("name",bindingName);
    binding.setAttribute("type","tns:"+name);

    // set the binding transport
    tmp = doc.createElement("soap:binding");
    binding.appendChild(tmp);
    tmp.setAttribute("transport","http://schemas.xmlsoap.org/soap/http");
    tmp.setAttribute("style","rpc");

    // load the class and handle it's methods
    Class  clazz;
    // forName with initialize=true runs the class's static initializers. Only
    // ClassNotFoundException becomes a CompilationException; errors from initializers propagate.
    try
    { clazz = Class.forName(className, true, cf); }
    catch (ClassNotFoundException e)
    {
      throw new CompilationException("Class not found: "+e.getMessage());
    }

    // getMethods returns all public methods, inherited ones included.
    Method[] methods = clazz.getMethods();

    for (i = 0;i < methods.length;i++)
    {
      // don't take into account ignored methods (such as those
      // of java.lang.Object)
      if (excludeMethods.contains(methods[i].toString())) continue;
      handleMethod(methods[i],portType,binding,renameMethods,headers);
    }

    // register a binding
    Element port = doc.createElement("port");

    port.setAttribute("binding","tns:"+bindingName);
    port.setAttribute("name",name);

    tmp = doc.createElement("soap:address");
    tmp.setAttribute("location",address);
    port.appendChild(tmp);

    // add to portType, binding and ports
    portTypes.add(portType); ports.add(port);
    bindings.add(binding);
  }

  private void handleMethod(Method method,Element portType,Element binding,
                            Map renameMethods, List headers)
  {
    // renameMethods is keyed by the full Method.toString() signature, as in the -r help text;
    // unmatched methods keep their Java name.
    String
      methodName = (String) renameMethods.get(method.toString()),
      requestMsgName,responseMsgName;

    Element
      operation,request,bindingOperation,soapOperation
        ,bindingRequest,soapBody,soapHeader,response
        ,bindingResponse,message,part;

    // attach a custom method name
    if (methodName == null) methodName = method.getName();
    // For example, method "add" yields messages "add" and "addResponse".
    requestMsgName = methodName; responseMsgName = methodName + "Response";

    // create a new operation and append it to the portType
    operation = doc.createElement("operation");
    operation.setAttribute("name",methodName); portType.appendChild(operation);

    // create an operation descriptor inside a binding
    bindingOperation = doc.createElement("operation");
    bindingOperation.setAttribute("name",methodName);
    binding.appendChild(bindingOperation);

    soapOperation = doc.createElement("soap:operation");
    soapOperation.setAttribute("style","rpc");
    soapOperation.setAttribute("soapAction","");
    bindingOperation.appendChild(soapOperation);

    debug.debug("Compiling method '"+method.getName()+"', operation  '"+methodName+"'");

    // create an <input> ...
    request = doc.createElement("input");
    request.setAttribute("message","tns:"+requestMsgName);
    request.setAttribute("name",requestMsgName);
    operation.appendChild(request);

    // for a binding
    bindingRequest = doc.createElement("input");
    bindingOperation.appendChild(bindingRequest);

    //
    // set a <soap:body> and a <soap:header>
    //

    soapBody = doc.createElement("soap:body");
    soapBody.setAttribute("encodingStyle","http://schemas.xmlsoap.org/soap/encoding/");
    soapBody.setAttribute("use","literal");
    soapBody.setAttribute("namespace",targetNamespace);
    bindingRequest.appendChild(soapBody);

    Iterator it = headers.iterator();
    while(it.hasNext())
    {
      soapHeader = doc.createElement("soap:header");
      
      String str = (String) it.next();
      String qname = "";
      int idx;
      // Headers split at the last colon, so "urn:hdr:Auth" binds hns to "urn:hdr" with local name
      // "Auth". Each soap:header declares its own hns, so headers from different namespaces do not
      // clash.
      if ( (idx = str.lastIndexOf(':')) >= 0 )
      {
        qname = str.substring(0, idx);
        str   = str.substring(idx + 1);
      }
      
      // a name without namespace undeclares the default one: xmlns:hns="" is not allowed
      soapHeader.setAttribute("element", (qname.length() == 0 ? "" : "hns:") + str);
      soapHeader.setAttribute(qname.length() == 0 ? "xmlns" : "xmlns:hns", qname);
      
      bindingRequest.appendChild(soapHeader);
    }

    // create a <message> element for method's parameters
    message =  doc.createElement("message");
    message.setAttribute("name",requestMsgName);

    StringBuffer paramOrder = new StringBuffer("");
    
    // type parameters of the method
    Class[] params = method.getParameterTypes();

    for (int i = 0;i < params.length;i++)
    {
      // Parameters are named by position. paramOrder lists them space-separated, e.g. "p0 p1", and
      // is left out for no-argument methods.
      String paramName = "p" + i;

      if (i > 0) paramOrder.append(" ");
      paramOrder.append(paramName);
      
      part =  doc.createElement("part");
      part.setAttribute("name",paramName);
      part.setAttribute("element",handleTypeAsElement(params[i]));
      message.appendChild(part);
    }

    if (! paramOrder.toString().equals(""))
      operation.setAttribute("parameterOrder", paramOrder.toString());
    
    messages.add(message);

    // Don't generate output for void methods
    if ( method.getReturnType().equals(void.class) ) return;
    
    // create a <output> ...
    response = doc.createElement("output");
    response.setAttribute("message","tns:"+responseMsgName);
    operation.appendChild(response);

    // for a binding
    bindingResponse = doc.createElement("output");
    bindingOperation.appendChild(bindingResponse);

    //
    // set a <soap:body> and a <soap:header>
    //

    soapBody = doc.createElement("soap:body");
    soapBody.setAttribute("encodingStyle","http://schemas.xmlsoap.org/soap/encoding/");
    soapBody.setAttribute("use","literal");
    soapBody.setAttribute("namespace",targetNamespace);
    bindingResponse.appendChild(soapBody);

    it = headers.iterator();
    while(it.hasNext())
    {
      soapHeader = doc.createElement("soap:header");
      
      String str = (String) it.next();
      String qname = "";
      int idx;
      if ( (idx = str.lastIndexOf(':')) >= 0 )
      {
        qname = str.substring(0, idx);
        str   = str.substring(idx + 1);
      }
      
      // a name without namespace undeclares the default one: xmlns:hns="" is not allowed
      soapHeader.setAttribute("element", (qname.length() == 0 ? "" : "hns:") + str);
      soapHeader.setAttribute(qname.length() == 0 ? "xmlns" : "xmlns:hns", qname);
      
      bindingResponse.appendChild(soapHeader);
    }

    // create a <message> element for method's return value
    message =  doc.createElement("message");
    message.setAttribute("name",responseMsgName);

    Class retval = method.getReturnType();
    
    part =  doc.createElement("part");
    part.setAttribute("name","result");
    part.setAttribute("element",handleTypeAsElement(retval));
    message.appendChild(part);

    messages.add(message);
  }

  /**
   * Every parameter and result gets a fresh global element named from the static counter, even
   * when the type repeats. The returned "tns:elN" resolves because the target schema uses the
   * prefix "tns".
   */
  private String handleTypeAsElement(Class type)
  {
    Element
      element = doc.createElement("element");

    String
      name = "el"+elementCount++;

    element.setAttribute("name",name);

    // process the type of this element
    String elType = handleType(type);

    debug.debug("Handling parameter of type '"+type.getName()+"', named '"+name+"' -> type '"+elType+"'");

    if (isNullable(type)) element.setAttribute("nullable","true");

    element.setAttribute("type",elType);
    tnsNamespace.schemata.add(element);
    return "tns:" + name;
  }

  private String handleType(Class type)
  {
    debug.debug("Handling type '"+type.getName()+"'");

    String
      typeName = null,typeUri = null,tmp;

    // if this class was processed before, return its SOAP type name
    tmp = (String) reverseTypeNames.get(type);
    if (tmp != null)
    {
      debug.debug("-> already exists, mapped to '"+tmp+"'");
      return tmp;
    }

    // if there is a direct SOAP type name mapping defined, use it
    tmp = (String) customTypes.get(type.getName());
    if (tmp != null)
    {
      int i = tmp.lastIndexOf(':');

      typeName = tmp.substring(i + 1); typeUri = tmp.substring(0,i);
      debug.debug("-> custom name: '"+tmp+"'");
    }
    else
      // if this is an Object's primitive
      // return its SOAP primitive
    {
      debug.debug("-> may be primitive");

      // Primitives and their wrappers return the xsd name directly and are never cached or added
      // to a schema. char and Character travel as xsd:unsignedShort.
      if (type == Boolean.class || type == boolean.class) return "xsd:boolean";
      else if (type == Byte.class || type == byte.class) return "xsd:byte";
      else if (type == Character.class || type == char.class) return "xsd:unsignedShort";
      else if (type == Double.class || type == double.class) return "xsd:double";
      else if (type == Float.class || type == float.class) return "xsd:float";
      else if (type == Integer.class || type == int.class) return "xsd:int";
      else if (type == Long.class || type == long.class) return "xsd:long";
      else if (type == Short.class || type == short.class) return "xsd:short";
      else if (type == String.class) return "xsd:string";
    }

    Class componentType = null;
    String componentTypeName = null;

    if (type.isArray())
    {
      componentType = type.getComponentType();
      componentTypeName = handleType(componentType);

      debug.debug("-x-> SOAP component type is '"+componentTypeName+"'");

      // if we have no special name for this soap type, use an "ArrayOf"
      if (typeName == null)
      {
        // The prefix of the component name is dropped: int[] gives "ArrayOfint", foo.MyBean[]
        // gives "ArrayOfMyBean", int[][] gives "ArrayOfArrayOfint".
        typeName = "ArrayOf"+ componentTypeName.substring(componentTypeName.indexOf(":") + 1);
        typeUri = targetNamespace;
      }
    }
    else
      // there is no predefined name, use this type's name
      // so, if the class is "foo.bar.MyBean", the soap type
      // will be "MyBean" in the target namespace
    {
      if (typeName == null)
      {
        // replace the '$' of inner class names with '_'
        typeName = type.getName().replace('$', '_');
        typeUri = targetNamespace;
      }
    }

    debug.debug("-> SOAP type is '"+typeUri+":"+typeName+"'");

    // For the target namespace this finds tnsNamespace, created in compile with prefix "tns", so
    // beans and the elN elements share one schema. Only other custom URIs create new schemas,
    // prefixed tns1, tns2 and so on.
    Schema schema = (Schema) typeNamespaces.get(typeUri);

    // there is no schema for this namespace - create it
    if (schema == null) schema = new Schema(typeUri);

    // if the full name has a dot, leave only the last part
    // so, "foo.bar.MyBean" will be just "MyBean"

    String soapTypeName;

    if (typeName.indexOf('.') >= 0) {
      soapTypeName  = typeName.substring(typeName.lastIndexOf('.') + 1);
    } else {
      soapTypeName = typeName;
    }

    // there is already a type defined with that name -
    // generate some new name to make it unique
    if (schema.typeNames.containsKey(soapTypeName)) {
      // typeCount is shared by all names, so the suffix is the first free number from its current
      // value. For example, a second MyBean with typeCount 3 becomes MyBean3 if that is free.
      while (schema.typeNames.containsKey(soapTypeName + typeCount)) {
        typeCount++;
      }
      soapTypeName = soapTypeName + typeCount;
    }

    debug.debug("-> real SOAP type is '"+soapTypeName+"'");

    String pname = (schema.prefix + ":" + soapTypeName);
    
    // remember the name as used and the mapping for this class
    schema.typeNames.put(soapTypeName,null);
    // Registered before the fields are walked, so a class whose field refers back to it, directly
    // or through another bean, hits the cache at the top instead of recursing forever.
    reverseTypeNames.put(type,pname);

    // create a complex type in this schema
    Element
      complexType =  doc.createElement("complexType"),
      element,
      sequence;

    complexType.setAttribute("name",soapTypeName);
    schema.schemata.add(complexType);

    // add a sequence to the type
    sequence =  doc.createElement("sequence");
    complexType.appendChild(sequence);

    // if there is a custom serializer and deserializer, don't handle
    // fields - that's done in the class
    if (tmp != null && sr.isCustomSerializer(tmp))
    {
      debug.debug("-> has custom serializer");
    }
    else
    {
      // if it is not an array, handle it's fields
      if (!type.isArray())
      {
        debug.debug("-x-> structure, handling fields");
        // The list alternates field name and field Class, so it is walked two at a time.
        List fl = CompilerUtils.getAvailableFields(type);

        for (int i = 0;i < fl.size();i += 2)
        {
          addField((String)fl.get(i),(Class)fl.get(i + 1),sequence);
        }

        // Only plain structures are recorded; arrays and custom-serialized types never appear in
        // the mapping output.
        schema.javaStructures.add(type.getName());
        schema.javaStructures.add(soapTypeName);

        debug.debug("-x-> structure done");
      }
      else
      {
        element = doc.createElement("element");
        // Each array item is an element named "a", typed by the component type.
        element.setAttribute("name","a");

        String el = componentTypeName;

        if (isNullable(componentType))
          element.setAttribute("nullable","true");

        element.setAttribute("type",el);

        // mark the type as a SOAP array of the component type
        complexType.setAttribute("base","soapenc:Array");
        sequence.appendChild(element);
      }
    }

    debug.debug("-> mapped to type '"+pname+"'");

    return pname;
  }

  private void addField(String fieldName,Class fieldType,Element where)
  {
    debug.debug("Handling field '"+fieldName+"'");

    Element element = doc.createElement("element");
    element.setAttribute("name",fieldName);

    String elType = handleType(fieldType);

    if (isNullable(fieldType))
      element.setAttribute("nullable","true");

    element.setAttribute("type",elType);

    where.appendChild(element);
  }

  private boolean isNullable(Class type)
  {
    // Wrappers such as Integer are nullable while int is not, although both map to xsd:int.
    return !type.isPrimitive();
  }

  /**
   * Appends to the given element; the parameter hides the root field.
   */
  private void insertElements(Vector v, Element root)
  {
    for (int i = 0;i < v.size();i++)
      root.appendChild((Node)v.get(i));
  }

  private void insertElements(Vector v)
  {
    for (int i = 0;i < v.size();i++)
      root.appendChild((Node)v.get(i));
  }

  private void insertSchemata()
  {
    Element types = doc.createElement("types"),selem;

    types.setAttribute("xmlns:xsd",Constants.XSD_200010_NS);
    types.setAttribute("xmlns:soapenc",Constants.SOAPENC_NS);

    for (int i = 0;i < schemaList.size();i++)
    {
      Schema schema = (Schema) schemaList.get(i);

      // Schemas in the SOAP encoding namespace, such as the one the byte[] default creates, are
      // not emitted. Their prefix is still declared on root, so references to their types keep a
      // bound prefix.
      if (schema.targetNamespace.equals("http://schemas.xmlsoap.org/soap/encoding/"))
        continue;

      selem = doc.createElement("schema");
      selem.setAttribute("xmlns",Constants.XSD_200010_NS);
      selem.setAttribute("targetNamespace",schema.targetNamespace);

      for (int j = 0;j < schema.schemata.size();j++)
        selem.appendChild((Node)schema.schemata.get(j));

      types.appendChild(selem);
    }

    // types come first among the definitions
    root.insertBefore(types,root.getFirstChild());
  }

  /**
   * Constructing a Schema registers it in typeNamespaces and schemaList and declares its prefix on
   * root, so it appears in the output with no further step. It needs the outer instance's root to
   * be set.
   */
  private class Schema
  {
    String
      prefix,targetNamespace;

    Map   typeNames = new HashMap();
    Vector schemata = new Vector();
    List    javaStructures = new ArrayList();

    // Create a new schema with given target namespace
    Schema(String ns)
    { this("tns"+(nextPrefix++),ns); }

    // Create a new schema with given target namespace and
    // namespace prefix used for all elements
    Schema(String p,String ns)
    {
      debug.debug("Creating new target schema: "+ns+" == "+p);

      prefix = p; targetNamespace = ns;

      typeNamespaces.put(ns,this);
      schemaList.add(this);

      root.setAttribute("xmlns:"+prefix,ns);
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // LOADING CUSTOM TYPE MAPPINGS
  //
  //////////////////////////////////////////////////////////////////////

  public static Map loadCustomMappings(String url)
    throws CompilationException
  {
    try
    {
      // A CompilationException from the element parser is rethrown as is, so it is not wrapped
      // twice.
      return loadCustomMappings(DOM.loadDocument(url,false).getDocumentElement());
    }
    catch (CompilationException e)
    { throw e; }
    catch (Exception e)
    {
      throw new CompilationException("Cannot read custom type mappings",e);
    }
  }

  /**
   * Each child element contributes its class attribute and text, both trimmed; a later duplicate
   * class overwrites an earlier one. Any failure becomes a CompilationException.
   */
  public static Map loadCustomMappings(Element e)
    throws CompilationException
  {
    String
      clazz,qname;

    try
    {
      Map map = new HashMap();

      e = DOM.getFirstChildElement(e);

      while (e != null)
      {
        clazz = e.getAttribute("class");
        qname = DOM.getElementText(e);
        map.put(clazz.trim(),qname.trim());
        e = DOM.getNextSiblingElement(e);
      }

      return map;
    }
    catch (Exception exc)
    {
      throw new CompilationException("Error parsing custom mappings",exc);
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // THIS IS FOR COMMAND LINE USE
  //
  //////////////////////////////////////////////////////////////////////

  private static void helpAndExit(int exitCode)
  {
    System.err.println("Usage: Java2WSDL [OPTIONS] targetNS className [className ...]");
    System.err.println("   targetNS  - the namespace URI to use as the targetNamespaces");
    System.err.println("   className - name(s) of the class(es) to describe in the WSDL");
    System.err.println("Options:");
    System.err.println("   -h     or --help          - show this screen and exit");
    System.err.println("   -o N   or --output N      - the name for the resulting WSDL file");
    System.err.println("                               if missing, the use the standard output");
    System.err.println("   -m N   or --mapping N     - mapping of SOAP types to existing Java types to N");
    System.err.println("                               if missing, won't be generated");
    System.err.println("   -t N   or --types N       - mapping of Java types to custom SOAP types");
    System.err.println("                               if missing, type names will be autogenerated");
    System.err.println("   -S N   or --serializers N - custom serializers config file");
    System.err.println("                               contents of such classes won't be listed in WSDL");
    System.err.println("   -x N   or --exclude N     - exclude method with signature N from compilation");
    System.err.println("   -r A B or --rename A B    - rename the method with signature A to name B");
    System.err.println("               example:  -r 'public void MyClass.getName()' 'getMyName'");
    System.err.println("   -H QN  or --header QN     - add a header with this qname to each method");
    System.err.println("               the qname is in the form 'namespaceURI:localName'");
    System.err.println("   -u N   or --url N         - URL to which service is bound (SOAP server URL)");
    System.err.println("     For information on method signatures see ");
    System.err.println("     documentation of java.lang.reflect.Method.toString()");
    System.err.println("Anything other will be taken for a normal parameter.");
    System.err.println();
    System.exit(exitCode);
  }

  public static void main(String[] args)
    throws Exception
  {
    DebugSystem.configure();

    try
    {
      String
        outName = null,targetNamespace = null,mappingName = null
          ,serializers = null,s,customTypes = null;

      String[]
      classes = null;

      Vector
        classVector = new Vector();

      OutputStream
        out = null;

      String
        serverUrl = null;

      Set excludeMethods = new HashSet();
      Map renameMethods = new HashMap();
      List headers  = new ArrayList(); 

      // go through a list of parameters
      for (int i = 0;i < args.length;i++)
      {
        if (args[i].equals("-h") || args[i].equals("--help"))
        { helpAndExit(0); }

        // An option that needs a value is recognized only if enough arguments follow. Otherwise it
        // falls through and is taken as the target namespace or a class name. The first plain
        // argument is the target namespace; the rest are classes.
        if ((args[i].equals("-x") || args[i].equals("--exclude"))
            && i < args.length - 1)
        { i++; excludeMethods.add(args[i]); }

        else
          if ((args[i].equals("-r") || args[i].equals("--rename"))
              && i < args.length - 2)
          {
            i++; s = args[i]; i++; renameMethods.put(s,args[i]);
          }
          else
            if ((args[i].equals("-o") || args[i].equals("--output"))
                && i < args.length - 1)
            { i++; outName = args[i]; }

            else
              if ((args[i].equals("-m") || args[i].equals("--mapping"))
                  && i < args.length - 1)
              {
                i++; mappingName = args[i];
              }

              else
                if ((args[i].equals("-S") || args[i].equals("--serializers"))
                    && i < args.length - 1)
                { i++; serializers = args[i]; }
                else
                  if ((args[i].equals("-t") || args[i].equals("--types"))
                      && i < args.length - 1)
                  { i++; customTypes = args[i]; }
                  else
                    if ((args[i].equals("-u") || args[i].equals("--url"))
                        && i < args.length - 1)
                    { i++; serverUrl = args[i]; }
                    else
                      if ((args[i].equals("-H") || args[i].equals("--header"))
                          && i < args.length - 1)
                      { i++; headers.add(args[i]); }
                      else
                        if (targetNamespace == null)
                          targetNamespace = args[i];
                        else
                          classVector.add(args[i]);
      }

      // there must be a target namespace and at least one class
      if (classVector.size() == 0)
        helpAndExit(-1);

      // looks okay
      classes = (String[]) classVector.toArray(new String[0]);

      // if a filename for output is not given, use standard out
      if (outName == null)
        out = System.out;
      else
        out = new FileOutputStream(outName);

      OutputStream mapping = null;

      if (mappingName != null)
        mapping = new FileOutputStream(mappingName);

      JavaSerializationRepository sr = null;

      if (serializers != null)
      { sr = new JavaSerializationRepository(); sr.load(serializers); }

      Map customMapping = null;

      if (customTypes != null)
      { customMapping = loadCustomMappings(customTypes); }

      // finally, compile it
      Java2WSDL compiler = new Java2WSDL(targetNamespace,out,sr,mapping);

      // A null loader makes compile use this class's own loader; a null serverUrl gets the
      // placeholder address.
      compiler.compile(classes,serverUrl,excludeMethods,renameMethods,null,customMapping,headers);
    }
    catch (Exception e)
    {
      // Every failure is reported by its message only and ends with exit code -1.
      System.err.println("Fault: "+e.getMessage());
      System.exit(-1);
    }
  }
}
