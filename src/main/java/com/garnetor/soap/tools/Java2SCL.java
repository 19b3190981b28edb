package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.Constants;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates a file in Service Contract Language for all the methods
 * that the class of a given name offers. To fully comply with the
 * demands of the SCL, one should specify at least one namespace -
 * string that will be copied to the targetNamespace
 * attribute and declared as "xmlns:tns".
 * The class names will be stripped to the part after the last dot
 * (possible package description).
 */
public class Java2SCL {
    /**
     * debug category
     */
    private static Category debug =
            Category.getInstance("SOAP.Java2SCL");

    /**
     * set of java.lang.Object class methods
     */
    private static Set objectMethods = new HashSet();
    /**
     * the targetNamespace
     */
    private String targetNamespace;
    /**
     *  the output stream to dump the result to
     */
    private OutputStream out;
    /**
     * document builder to be used for message constuction
     */
    private static DocumentBuilder db;
    /**
     * the actual document
     */
    private Document doc;
    /**
     * the root element in the doc
     */
    private Element root;
    /**
     * vector of messages in the doc
     */
    private Vector messages = new Vector();
    /**
     * vector of ports in the doc
     */
    private Vector ports = new Vector();
    /**
     * vector of elements for schemata
     */
    private Vector schemata = new Vector();
    /**
     * mapping XML type names to Java one and back
     */
    private Map typeNames = new HashMap();
    private Map reverseTypeNames = new HashMap();
    /**
     * counter of type names
     */
    private static int typeCount;

    /**
     * Creates new Java2SCL with given targetNamespace and output stream.
     */
    public Java2SCL(String tns, OutputStream out) {
        targetNamespace = tns;
        this.out = out;
    }

    /**
     * compiles the classes with the given names to SCL and dumps it to the
     * output stream. The method can be called repeatedly with
     * different arguments, not resetting the file.
     */
    public void compile(String [] classes) throws CompilationException {
        debug.info("");
        Class [] clazzes = new Class[classes.length];
        try {
            // Class.forName initializes each class, so its static initializers run during
            // compilation.
            for(int i = 0; i < classes.length; i++)
                clazzes[i] = Class.forName(classes[i]);
        }
        catch(ClassNotFoundException e) {
            // Loading stops at the first missing class, so only that one is reported.
            throw new CompilationException("Class not found: " +e.getMessage());
        }
        compile(clazzes);
    }

    /**
     * compiles the given classes to SCL and dumps it to the
     * output stream, which must have been already specified during
     * object creation. The method can be called repeatedly with
     * different arguments, not resetting the file.
     */
    public void compile(Class[] classes) throws CompilationException {
        // State from an earlier call is dropped and a new document is built below. Each call
        // therefore writes one more complete contract to the same stream. typeCount is not
        // cleared.
        debug.info("");
        // clear the content to be ready for the output
        messages.clear();
        ports.clear();
        schemata.clear();
        typeNames.clear();
        reverseTypeNames.clear();

        // create the doc and root
        doc = db.newDocument();
        root = doc.createElement("contract");
        root.setAttribute("xmlns", Constants.SCL_NAMESPACE_URI);
        root.setAttribute("xmlns:soap", Constants.SCL_SOAP_NAMESPACE_URI);
        root.setAttribute("xmlns:tns", targetNamespace);
        root.setAttribute("targetNamespace", targetNamespace);
        doc.appendChild(root);

        // generate the body for each class in turn
        for (int i = 0; i < classes.length; i++) {
            handleClass(classes[i]);
        }

        // The order of these calls sets the child order under contract: messages, then ports, then
        // the schema. The output is written only after everything is attached.
        insertMessages();
        insertPorts();
        insertSchemata();
        printoutSCL();
    }

    private void printoutSCL() {
        PrintStream pout = new PrintStream(out);
        pout.println(SimpleXMLFormatter.format(
                DOMWriter.toString(root)));
    }

    /**
     * extracts the methods from the specified class and appends
     * them to this output
     */
    private void handleClass(Class clazz) throws CompilationException {
        String className = clazz.getName();

        // prepare the surrounding part
        Element port = doc.createElement("port");
        String name;
        // Only the part after the last dot is kept. A nested class such as a.b.Outer$Inner becomes
        // "Outer$Inner".
        if (className.indexOf('.') < 0)
            name = className;
        else
            name = className.substring(className.lastIndexOf('.') + 1);
        debug.debug("Creating port. Name is '" + name + "'");
        port.setAttribute("name", name);
        Element binding = doc.createElement("binding");
        port.appendChild(binding);
        binding.appendChild(doc.createElement("soap:service"));

        // handle the methods
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Method.equals compares the declaring class, so only methods still declared by Object
            // are skipped. A class that overrides toString() or equals() still exports them.
            if(objectMethods.contains(methods[i]))
                continue;
            handleMethod(methods[i], binding);
        }
        // add the port to the pile
        ports.add(port);
    }

    private void handleMethod(Method method, Element binding) {
        String methodName = method.getName();
        String requestMsgName = methodName +"Request";
        String responseMsgName = methodName +"Response";
        String requestElName = methodName;
        String responseElName = methodName +"Response";
        Element reqResp =  doc.createElement("requestResponse");
        reqResp.setAttribute("name", methodName);
        binding.appendChild(reqResp);
        debug.debug("Creating requestResponse. Name is '" + methodName + "'");
        // request
        Element request =  doc.createElement("request");
        request.setAttribute("messageRef", requestMsgName);
        reqResp.appendChild(request);
        // request message
        Element message =  doc.createElement("message");
        message.setAttribute("name", requestMsgName);
        Element element = doc.createElement("element");
        element.setAttribute("ref","tns:" + requestElName);
        message.appendChild(element);
        // parameter definitions
        element = doc.createElement("element");
        element.setAttribute("name", requestElName);
        Element complexType = doc.createElement("complexType");
        element.appendChild(complexType);
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            // also put it in the reqResp element
            Element param = doc.createElement("soap:parameter");
            // Reflection gives no parameter names, so parameters are named by position.
            param.setAttribute("name", "p" +i);
            // Each parameter goes before the request element, which stays last. This keeps the
            // parameters in p0, p1, ... order ahead of request and response.
            reqResp.insertBefore(param, request);
            // and in the message
            param = doc.createElement("element");
            param.setAttribute("name", "p"+ i);
            param.setAttribute("type", handleType(params[i]));
            if (isNullable(params[i]))
                param.setAttribute("nullable", "true");
            complexType.appendChild(param);
        }
        schemata.add(element);
        messages.add(message);
        // response
        Element response =  doc.createElement("response");
        response.setAttribute("messageRef", responseMsgName);
        reqResp.appendChild(response);
        // response message
        message =  doc.createElement("message");
        message.setAttribute("name", responseMsgName);
        element = doc.createElement("element");
        element.setAttribute("ref","tns:" + responseElName);
        message.appendChild(element);
        // return value
        element = doc.createElement("element");
        element.setAttribute("name", responseElName);
        complexType = doc.createElement("complexType");
        element.appendChild(complexType);
        Class retType = method.getReturnType();
        // A void method still gets a response message, with an empty complexType.
        if (retType != Void.TYPE) {
            Element result = doc.createElement("element");
            result.setAttribute("name", "result");
            result.setAttribute("type", handleType(retType));
            if (isNullable(retType))
                result.setAttribute("nullable", "true");
            complexType.appendChild(result);
        }
        schemata.add(element);
        messages.add(message);
    }

    /**
     * Returns the XML type name for the given Java type, creating the
     * schema element for it, if necessary.
     */
    private String handleType(Class type) {
        // Primitives and their wrappers share one XSD type. Only the nullable attribute tells int
        // (no attribute) from Integer (nullable="true").
        if ((type == Boolean.TYPE) || (type == Boolean.class))
            return "xsd:boolean";
        else if ((type == Byte.TYPE) || (type == Byte.class))
            return "xsd:byte";
        else if ((type == Character.TYPE) || (type == Character.class))
            return "xsd:unsignedShort";
        else if ((type == Double.TYPE) || (type == Double.class))
            return "xsd:double";
        else if ((type == Float.TYPE) || (type == Float.class))
            return "xsd:float";
        else if ((type == Integer.TYPE) || (type == Integer.class))
            return "xsd:int";
        else if ((type == Long.TYPE) || (type == Long.class))
            return "xsd:long";
        else if ((type == Short.TYPE) || (type == Short.class))
            return "xsd:short";
        else if (type == String.class)
            return "xsd:string";
        // looks like a bean to me
        String typeName = type.getName();
        // check the hashmap for short type name
        String shortTypeName = (String)reverseTypeNames.get(typeName);
        // A Java type already described in this compile() call reuses its name, so it gets no
        // second complexType.
        if (shortTypeName != null)
            return shortTypeName;
        // a new type
        if (typeName.indexOf('.') >= 0)
            shortTypeName =
                    typeName.substring(typeName.lastIndexOf('.') + 1);
        else
            shortTypeName = typeName;
        // resolve clashing short names
        if (typeNames.containsKey(shortTypeName)) {
            // A clashing short name gets the counter appended. For example, a.Foo stays "Foo",
            // then b.Foo becomes "Foo0" if that is free. The counter is static and never reset by
            // compile(), so suffixes keep growing across calls and instances.
            while (typeNames.containsKey(shortTypeName +typeCount))
                typeCount++;
            shortTypeName += typeCount;
        }
        // Both maps are filled before the fields are walked. A bean with a field of its own type
        // then hits the lookup above and gets its short name instead of recursing forever.
        typeNames.put(shortTypeName, typeName);
        reverseTypeNames.put(typeName, shortTypeName);
        // create the element
        Element complexType =  doc.createElement("complexType");
        complexType.setAttribute("name", shortTypeName);
        // The type is added to the schemata before its field types, so an outer bean appears ahead
        // of the beans it uses.
        schemata.add(complexType);
        // Only public fields are described, inherited ones included. Properties exposed only
        // through getters do not appear.
        Field[] fields = type.getFields();
        for (int i = 0; i < fields.length; i++) {
            addField(fields[i], complexType);
        }
        return shortTypeName;
    }

    /**
     * Adds the description of the field to the given element of
     * the output DOM.
     */
    private void addField(Field field, Element where) {
        String fieldName = field.getName();
        Class fieldType = field.getType();
        Element elem = doc.createElement("element");
        elem.setAttribute("name", fieldName);
        elem.setAttribute("type", handleType(fieldType));
        if (isNullable(fieldType))
            elem.setAttribute("nullable", "true");
        where.appendChild(elem);
            }

    /**
     * Returns true if values of the given type may be null,
     * i.e. the type is not primitive.
     */
    private boolean isNullable(Class type) {
        if (type.isPrimitive())
            return false;
        return true;
    }

    /**
     * Adds all the messages to the root element.
     */
    private void insertMessages() {
        for (int i = 0; i < messages.size(); i++) {
            root.appendChild((Node)messages.get(i));
        }
    }

    /**
     * Adds all the ports to the root element.
     */
    private void insertPorts() {
        for (int i = 0; i < ports.size(); i++) {
            root.appendChild((Node)ports.get(i));
        }
    }

    /**
     * Adds the schemata to the root element.
     */
    private void insertSchemata() {
        Element schema = doc.createElement("schema");
        schema.setAttribute("xmlns", Constants.XSD_NS);
        schema.setAttribute("xmlns:xsd", Constants.XSD_NS);
        schema.setAttribute("targetNamespace", targetNamespace);
        root.appendChild(schema);
        // add the elements
        for (int i = 0; i < schemata.size(); i++) {
            schema.appendChild((Node)schemata.get(i));
        }
    }

    /**
     * Displays usage and quits.
     */
    private static void helpAndExit(int exitCode) {
        System.err.println("Usage: Java2SCL [OPTIONS] targetNS className [className ...]");
        System.err.println("   targetNS  - the namespace URI to use as the targetNamespaces");
        System.err.println("   className - name(s) of the class(es) to describe in the SCL");
        System.err.println("Options:");
        System.err.println("-h   or --help      - show this screen and exit");
        System.err.println("-o X or --output X  - the name for the resulting SCL file");
        System.err.println("                      if missing, the result will go to the standard output");
        System.err.println("Anything other will be taken for a normal parameter.");
        System.err.println();
        System.exit(exitCode);
    }

    public static void main(String [] args)
            throws Exception {
        DebugSystem.configure();
        try {
            // variables for the parameters
            String outName = null;
            String targetNamespace = null;
            String [] classes = null;
            // parse command line - do not fully conform to GNU standards
            Vector classVector = new Vector();
            OutputStream out = null;
            for(int i =0; i < args.length; i++) {
                if (args[i].equals("-h") || args[i].equals("--help"))
                    helpAndExit(0);
                // -o counts as an option only if an argument follows it. A trailing -o is taken as
                // a normal parameter.
                if ((args[i].equals("-o") || args[i].equals("--output"))
                        && (i < (args.length -1)))
                    outName = args[++i];
                else if (targetNamespace == null)
                    targetNamespace = args[i];
                else
                    classVector.add(args[i]);
            }
            // With no class names, usage is printed and the process exits with -1.
            if (classVector.size() == 0)
                helpAndExit(-1);
            classes = (String[])classVector.toArray(new String[0]);
            if (outName == null)
                out = System.out;
            else
                out = new FileOutputStream(outName);
            Java2SCL compiler = new Java2SCL(targetNamespace, out);
            compiler.compile(classes);
}
catch (Exception e) {
            System.err.println("Fault: " +e.getMessage());
            System.exit(-1);
        }
    }

    // collect the set of java.lang.Object methods
    static {
        // objectMethods is initialized at its declaration, which comes before this block, so it is
        // not null here.
        Method[] methods = Object.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            objectMethods.add(methods[i]);
        }
    }
    static {
        try {
            DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            // Failure here surfaces as an error during class initialization, so no Java2SCL can be
            // used.
            throw new RuntimeException(
                    "ParserConfigurationException: " +e.getMessage());
        }
    }
    static {
        // This runs once per class load, not per instance.
        typeCount = 0;
    }
}
