package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.dom.DOM;
import com.garnetor.soap.CrunchedSchema;
import com.garnetor.soap.HeaderProcessorRepository;
import com.garnetor.soap.JavaDeserializer;
import com.garnetor.soap.JavaSerializationRepository;
import com.garnetor.soap.Method;
import com.garnetor.soap.QualifiedValue;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.SOAPStubMapper;
import com.garnetor.soap.Service;
import com.garnetor.soap.ServiceParsingException;
import com.garnetor.soap.Struct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.log4j.Category;
import org.w3c.dom.Element;

/**
 *
 *  This tool takes a service description and creates classes that can be used
 *  locally to make transparent calls. Firstly it creates a stub 
 *  class that can be used by the users of the service, secondly it creates an 
 *  implementation skeleton class.<br>
 *  <br>
 *  The stub creates and transmits the SOAP messages. It tries all addresses that
 *  are mentioned in the service description or an override address, whichever is
 *  mentioned.<br>
 *  The skeleton class allows for easy creation of the implementation of the class.
 *  <br>
 *  Helper structure classes are generated for compound types.
 *
 */
public class ServiceCompiler
{
    private static Category debug = Category.getInstance ("SOAP.Compiler");

    /** Generate stubs only */
    public static final int STUBS = 1;
    /** Generate skeletons only */
    public static final int SKELETONS = 2;
    /** Generate both stubs and skeletons */
    public static final int BOTH = STUBS | SKELETONS;
    /** The property to give some specific implementation of the SOAPSender */
    public static final String SOAP_SENDER_IMPL_PROPERTY = "com.garnetor.soap.sender";

    // the service to compile
    private Service service;
    // just additional info to go into the classes' headers
    private String servicePath = null;
    // mapping of SOAP types to java classes and generating helper structure classes
    private Mapper mapper;
    // are we talking too much?
    private boolean verbose;
    // if existing source code files must not be overwritten
    private boolean safe;
    // the destination directory
    private String destinationDir;
    // header processors repository
    private HeaderProcessorRepository headerRepository;
    // mapping from SOAP types to classes
    private Map preparedMapper;
    // serialization repository to be used
    private JavaSerializationRepository sr;
    // default body construct
    private String defaultBody;

    /**
     *  Compiles service into stub and skeleton classes.
     *  @param service service is already loaded with serializers and all
     *  @param sr serialization/deserialization repository -- can be null
     *  @param safe whether existing files must not be overwritten
     *  @param headerRepo header processor repository to be used
     *  @param destDir destination directory path, can be null
     *  @param mapper soapType to Java class mapping to use
     *  @param defaultBody default body construct, can be null
     */
    public ServiceCompiler (Service service, boolean verbose, boolean safe,
            HeaderProcessorRepository headerRepo, String destDir, Map mapper, 
            JavaSerializationRepository sr, String defaultBody) throws ServiceParsingException
    {
        this.service = service;
        this.verbose = verbose;
        this.safe = safe;
        if (headerRepo == null) headerRepository = new HeaderProcessorRepository (); 
                else headerRepository = headerRepo;
        destinationDir = destDir;
        // The caller's map is kept as it is. Each compile run copies it into its own Mapper.
        if (mapper == null) preparedMapper = new HashMap (); else preparedMapper = mapper;
        if (sr == null) this.sr = new JavaSerializationRepository (); else this.sr = sr;
        // By default the body construct is the class name of SOAPMessage.defaultBodyConstruct.
        if (defaultBody == null) 
                this.defaultBody = SOAPMessage.defaultBodyConstruct.getName ();
                else this.defaultBody = defaultBody;
    }

    /**
     *  Compiles service into stub and skeleton classes from the given URI.
     *  @param servicePath URI to the service
     *  @param sr serialization/deserialization repository -- can be null
     *  @param safe whether existing files must not be overwritten
     *  @param headerRepoUri the header processors config file path, can be null
     *  @param destDir destination directory path, can be null
     *  @param mapper soapType to Java class mapping to use
     *  @param defaultBody default body construct, can be null
     */
    public ServiceCompiler (String servicePath, boolean verbose, boolean safe,
            String headerRepoUri, JavaSerializationRepository sr, String destDir, 
            Map mapper, String defaultBody) throws ServiceParsingException
    {
        // The service is loaded only after the delegated constructor has run, because it needs
        // this.sr, which that constructor has already turned from null into an empty repository.
        this (null, verbose, safe, headerRepoUri, destDir, mapper, sr, defaultBody);
        service = Service.getInstance (servicePath, this.sr);
        this.servicePath = servicePath;
    }

    /**
     *  Compiles service into stub and skeleton classes.
     *  @param service the given Service object
     *  @param sr serialization/deserialization repository -- can be null
     *  @param safe whether existing files must not be overwritten
     *  @param headerRepoUri the header processors config file path -- can be null
     *  @param destDir destination directory path, can be null
     *  @param mapper soapType to Java class mapping to use
     *  @param defaultBody default body construct, can be null
     */
    public ServiceCompiler (Service service, boolean verbose, boolean safe, 
            String headerRepoUri, String destDir, Map mapper, JavaSerializationRepository sr,
            String defaultBody) throws ServiceParsingException
    {
        // The cast selects the constructor that takes a repository object. A bare null would fit
        // both the repository and the String overloads. That constructor installs an empty default
        // repository, which is replaced below only when a URI is given.
        this (service, verbose, safe, (HeaderProcessorRepository)null, destDir, 
                mapper, sr, defaultBody);
        try {
            if (headerRepoUri != null)
                headerRepository = new HeaderProcessorRepository 
                        (DOM.loadDocument (headerRepoUri, true).getDocumentElement ());
        } catch (Exception e) {
            // Any load or parse failure is reported as a ServiceParsingException that carries only
            // the class and message of the cause.
            throw new ServiceParsingException ("Error reading header processor repository: " +
                    e.getClass () + ": " + e.getMessage ());
        }
    }
    
    /**
     *  Reads the SOAP to Java mapping from the given URI.
     */
    public static Map loadSoapToJavaMapping (String uri) throws CompilationException
    {
        try {
            return loadSoapToJavaMapping (DOM.loadDocument (uri, false).getDocumentElement ());
        } catch (CompilationException e) {
            // This is rethrown as it is, so the generic catch below does not wrap it a second
            // time.
            throw e;
        } catch (Exception e) {
            throw new CompilationException ("Error reading mapping", e);
        }
    }
        
    /**
     *  Reads the mapping elements of the configuration to Map.
     */
    public static Map loadSoapToJavaMapping (Element config) throws CompilationException
    {
        // A null config gives a null map. Both the constructor and the Mapper treat a null mapping
        // as empty.
        if (config == null) return null;
        Map map = new HashMap ();
        Element e = DOM.getMatchingChild (config, "mapping");
        while (e != null) {
            // Entries are keyed by qname exactly as written after trimming. A repeated qname keeps
            // the last class, and an empty qname or class name aborts.
            String qname = e.getAttribute ("qname").trim ();
            String clazz = DOM.getElementText (e).trim ();
            if (qname.length () == 0 || clazz.length () == 0)
                throw new CompilationException ("qname or class name not specified in mapping config");
            map.put (qname, clazz);
            e = DOM.getMatchingSibling (e, "mapping", null);
        }
        return map;
    }

    /**
     *  Compiles the port and creates both stub and skeleton classes.
     *  @param packageName the name of the package where classes will reside
     */
    public void compile (String portName, String packageName, String className) throws CompilationException
    {
        compile (portName, packageName, className, BOTH);
    }
    
    /**
     *  Compiles the port and creates stub and/or skeleton class.
     *  @param packageName the name of the package where classes will reside
     *  @param portName e.g. the name of a wsdl port
     *  @param className the name of the resulting stub class
     *  @param what one of STUBS, SKELETONS or BOTH
     */
    public void compile (String portName, String packageName, String className, int what) throws CompilationException
    {
        boolean doneSomething = false;
        // A fresh Mapper is built for each compile call so that helper classes collected by an
        // earlier call are not printed again. The prepared mapping is copied into it, so the
        // caller's map is never changed.
        mapper = new Mapper (preparedMapper);
        String[] ports = service.getPorts ();
        // first collect the fellow classes for complicated references
        Set stubClasses = new HashSet ();
        // The first pass collects every stub class name before any stub is printed, because each
        // stub's static block lists all of its fellows. The second loop then prints the classes.
        // Both loops must choose the same (mapped) class name for a port.
        if ((what&STUBS) != 0)
            for (int i=0; i<ports.length; i++) {
                String port = ports[i];
                if (portName == null || portName.equals (port)) {
                    // When every port is compiled, each class is named after its port and
                    // className is ignored. When a single port is chosen, className names the
                    // class, or the port name does if className is null.
                    String clname = portName==null? port: (className==null? portName: className);
                    stubClasses.add (mapper.mapName (clname));
                }
            }
        for (int i=0; i<ports.length; i++) {
            String port = ports[i];
            if (portName == null || portName.equals (port)) {
                String clname = portName==null? port: (className==null? portName: className);
                clname = mapper.mapName (clname);
                if ((what&STUBS) != 0) printStubClass (port, clname, packageName, stubClasses);
                if ((what&SKELETONS) != 0) printSkeletonClass (port, clname + "Impl", packageName);
                doneSomething = true;
            }
        }
        // Helper classes are printed after all stubs and skeletons, because mapping the parameter
        // and return types while printing them is what collects the helpers. This runs even when
        // no port matched; in that case it prints nothing new.
        mapper.printHelperClasses (packageName);
        if (!doneSomething) 
            if (portName == null) System.err.println ("Warning: no port was processed.");
            else System.err.println ("Warning: no such port: " + portName);
    }

    /**
     *  Prints the internal service scheme (the resulting CrunchedSchemas).
     *  @param portName if null, then all ports get processed
     */
    private void listSchema (String portName)
    {
        String[] ports = service.getPorts ();
        for (int i=0; i<ports.length; i++) {
            String port = ports[i];
            if (portName == null || portName.equals (port)) {
                String[] methods = service.getPortMethods (port);
                for (int j=0; j<methods.length; j++) {
                    // Method strings have the form "name:soapAction", split at the first colon, so
                    // the SOAPAction may itself contain colons. A string with no colon makes
                    // substring throw.
                    int idx = methods[j].indexOf (":");
                    String methodName = methods[j].substring (0, idx);
                    String soapAction = methods[j].substring (idx+1);
                    for (int k=0; k<75; k++) System.out.print ('-');
                    System.out.println ();
                    System.out.println ();
                    System.out.println ("PORT='" + ports[i] + "' METHOD='" + methodName + 
                            "' ACTION='" + soapAction + "'");
                    Method method = service.getMethod (port, methodName, soapAction);
                    String[] addresses = method.getAddresses ();
                    for (int k=0; k<addresses.length; k++)
                        System.out.println ("ADDRESS='" + addresses[k] + "'");
                    System.out.println (method.getMethodSchema ());
                    System.out.println ();
                }
            }
        }
    }

    /**
     *  Opens a given source file for writing.
     */
    protected PrintStream openSourceFile (String packageName, String className) throws CompilationException
    {
        try {
            // For example, package "a.b", class "X" and destination "out" give "out/a/b/X.java",
            // using the platform's separator.
            String path = className + ".java";
            if (packageName != null) 
                path = packageName.replace ('.', File.separatorChar) + File.separator + path;
            if (destinationDir != null) path = destinationDir + File.separator + path;
            File file = new File (path);
            // In safe mode an existing file aborts. Otherwise it is overwritten, with a warning
            // shown only when verbose.
            if (file.exists ()) {
                if (safe) throw new CompilationException ("File " + path + " already exists!");
                else if (verbose) // only warning
                    System.err.println ("Warning: file " + path + " already exists!");
            }
            if (verbose) System.err.println ("Creating file " + path);
            if (file.getParentFile () != null) file.getParentFile ().mkdirs ();
            return new PrintStream (new FileOutputStream (path));
        } catch (Exception e) {
            // Without a package, the message names the class as ".X".
            throw new CompilationException ("File creation problem for " + (packageName==null? "": packageName) +
                    "." + className + ": " + e.getMessage ());
        }
    }
    
    /**
     *  Writes a header into java source file which we are currently compiling.
     */
    private void printSourceFileHeader (PrintStream out, String packageName)
    {
        out.println ("/* Generated by Service Compiler */");
        // servicePath is set only by the constructor that loads the service from a path.
        if (servicePath != null) out.println ("/* from file " + servicePath + " */");
        out.println ();
        // the package name
        if (packageName != null) {
            out.println ("package " + packageName + ";");
            out.println ();
        }
    }

    /**
     *  From an array of variables and types this returns a parameter
     *  list for method declaration. Based on the given QualifiedValues
     *  wrappers get included for out and inout parameters.
     */
    private String buildParameterList (String[] types, String[] names, QualifiedValue[] qvs)
    {
        StringBuffer sb = new StringBuffer ();
        for (int i=0; i<types.length; i++) {
            if (i != 0) sb.append (", ");
            if (qvs != null && (qvs[i].getDirection () == QualifiedValue.DIR_OUT ||
                    qvs[i].getDirection () == QualifiedValue.DIR_BOTH)) {
                sb.append ("Wrapper /* for ");
                sb.append (types[i]);
                sb.append (" */ ");
            } else {
                sb.append (types[i]);
                sb.append (' ');
            }
            sb.append (names[i]);
        }
        return sb.toString ();
    }

    /**
     *  Prints skeleton class with stubs for implementation.
     *  @param port port name
     *  @param classname name of the class
     *  @param packageName name of the package to place it in
     */
    private void printSkeletonClass (String port, String classname, String packageName) throws CompilationException 
    {
        debug.debug ("Printing skeleton class " + packageName + "." + classname + " for port " + port);
        PrintStream out = openSourceFile (packageName, classname);

        printSourceFileHeader (out, packageName);
        out.println ("import com.garnetor.soap.ia.ReflectionReferencedInterface;");
        out.println ("import com.garnetor.soap.Unregisterer;");
        out.println ();

        // the comment
        out.println ("/**");
        out.println (" * Implementation skeleton for the port " + port);
        out.println (" */");
        out.println ("public abstract class " + classname + " implements ReflectionReferencedInterface {");

        // the referencing support
        out.println ("    /**");
        out.println ("     * When this object knows it is not going to be used any more");
        out.println ("     * it should call unregisterer.unregister(this);");
        out.println ("     */");
        out.println ("    protected Unregisterer unregisterer = null;");
        out.println ();
        out.println ("    /**");
        out.println ("     * Assign new unregisterer to this implementation.");
        out.println ("     */");
        out.println ("    public void setUnregisterer(Unregisterer un) {");
        out.println ("        unregisterer = un;");
        out.println ("    }");

        // the methods
        String[] methods = service.getPortMethods (port);
        for (int i=0; i<methods.length; i++) {
            String methodString = methods [i];
            int idx = methodString.indexOf (':');
            String methodName = methodString.substring (0, idx);
            String soapAction = methodString.substring (idx+1);
            Method method = service.getMethod (port, methodName, soapAction);

            QualifiedValue[] params = method.getParams ();
            QualifiedValue retval = method.getReturnValue ();
            String[] paramTypes = mapper.mapToTypeName (params);
            String[] paramNames = mapper.mapToIdentifier (params, true);
            String retvalType = mapper.mapToTypeName (retval);
            String parameters = buildParameterList (paramTypes, paramNames, null);
    
            // print the method itself
            debug.debug (" - printing method " + methodName);
            out.println ();
            out.println ("    /**");
            out.println ("     *  Method " + methodName + " (with SOAPAction: '" + soapAction + "')");
            out.println ("     */");
            out.println ("    public abstract " + retvalType + " " + methodName + " (" + parameters + ");");
        }

        out.println ("}");
        out.close ();
    }
    
    /**
     *  Prints stub class with SOAP capabilities for consumption.
     *  @param port port name
     *  @param classname name of the class
     *  @param stubClasses names of the fellow stub classes that get referenced
     *          from the static initializer so that they are loaded too.
     */
    private void printStubClass (String port, String classname, String packageName, Set stubClasses) throws CompilationException
    {
        debug.debug ("Printing stub class " + packageName + "." + classname + " for port " + port);
        PrintStream out = openSourceFile (packageName, classname);
        // The interface ID is written into the generated source as a string literal.
        String interfaceID = "\"" + service.getInterfaceID (port) + "\"";
        String[] methods = service.getPortMethods (port);

        printSourceFileHeader (out, packageName);
        // the imports
        out.println ("import com.garnetor.soap.*;");
        out.println ("import java.io.*;");
        out.println ("import java.util.*;");
        out.println ("import java.net.MalformedURLException;");
        out.println ("import org.xml.sax.SAXException;");
        // determine all header processors to import
        Map procMap = new HashMap ();
        for (int i=0; i<methods.length; i++) {
            int idx = methods[i].indexOf (":");
            String methodName = methods[i].substring (0, idx);
            String soapAction = methods[i].substring (idx+1);
            Method method = service.getMethod (port, methodName, soapAction);
            String[] headers = method.getRequestHeaders ();
            // Header arrays hold pairs, so j moves in steps of 2.
            for (int j=0; j<headers.length; j+=2) procMap.put (
                    headerRepository.getProcessor (headers[j], headers[j+1], port, methodName), null);
            headers = method.getResponseHeaders ();
            for (int j=0; j<headers.length; j+=2) procMap.put (
                    headerRepository.getProcessor (headers[j], headers[j+1], port, methodName), null);
        }
        for (Iterator it=procMap.keySet ().iterator (); it.hasNext (); ) {
            String proc = (String) it.next ();
            if (proc != null) out.println ("import " + proc + ";");
        }

        // the comment
        out.println ();
        out.println ("/**");
        out.println (" *  Stub for the port " + port);
        out.println (" *  @see com.garnetor.soap.SOAPStub");
        out.println (" */");
        out.println ("public class " + classname + " extends SOAPStub {");

        // the id() method
        out.println();
        out.println ("    /**");
        out.println ("     * @return an ID of the interface that this stub communicates with.");
        out.println ("     */");
        out.println ("    public String getID () {");
        out.println ("        return " + interfaceID + ";");
        out.println ("    }");

        // the methods
        for (int i=0; i<methods.length; i++) printStubMethod (out, port, methods[i]);

        // the serialization repository
        out.println ();
        // This field must come before the static block in the generated text. Java runs static
        // initializers in textual order, so if the field came later, _sr would still be null when
        // the addSerializer calls below run.
        out.println ("    private static final JavaSerializationRepository _sr = ");
        out.println ("          new JavaSerializationRepository();");

        // the initializer
        out.println ();
        out.println ("    /**");
        out.println ("     * Registers this class with the static childrenRegistry so that");
        out.println ("     * everything knows this stub is here.");
        out.println ("     */");
        out.println ("    static {");
        // register stub
        out.println ("        registerStub(" + interfaceID + ", " + classname + ".class);");

        // Every serializer and deserializer known to the compiler's repository is copied into the
        // stub by class name. The generated stub calls a no-argument constructor on each of these
        // classes.
        String[] sers = sr.getSerializedQNames ();
        for (int i=0; i<sers.length; i++) {
            String serQName = sers[i];
            out.println ("        _sr.addSerializer(" + CompilerUtils.quoteString(serQName) + ", new " + 
                    sr.getSerializer (serQName).getClass ().getName () + "());");
        }
        sers = sr.getDeserializedQNames ();
        for (int i=0; i<sers.length; i++) {
            String serQName = sers[i];
            out.println ("        _sr.addDeserializer(" + CompilerUtils.quoteString(serQName) + ", new " + 
                    sr.getDeserializer (serQName).getClass ().getName () + "());");
        }
        sers = sr.getSerializedExceptionQNames ();
        for (int i=0; i<sers.length; i++) {
            String serQName = sers[i];
            out.println ("        _sr.addExceptionSerializer(" + CompilerUtils.quoteString(serQName) + ", new " + 
                    sr.getExceptionSerializer (serQName).getClass ().getName () + "());");
        }
        sers = sr.getDeserializedExceptionQNames ();
        for (int i=0; i<sers.length; i++) {
            String serQName = sers[i];
            out.println ("        _sr.addExceptionDeserializer(" + CompilerUtils.quoteString(serQName) + ", new " + 
                    sr.getExceptionDeserializer (serQName).getClass ().getName () + "());");
        }
        // load the fellow classes for complicated references
        if (stubClasses.size () > 1) {
            out.println ();
            out.println ("        // this loads the fellow stub classes so that the user needn't");
            out.println ("        // do that herself in order to use remote interface references");
            out.println ("        Class fellowStub;");
            for (Iterator it = stubClasses.iterator (); it.hasNext (); ) {
                String stubClassName = (String)it.next ();
                // don't call yourself
                if (!stubClassName.equals (classname))
                out.println ("        fellowStub = " + stubClassName + ".class;");
            }
            out.println ("        fellowStub = null;");
        }
        out.println ("    }");

        // end it
        out.println ("}");
        out.close ();
    }

    /**
     *  Prints a stub method for a given method of the method string.
     *  Additionaly prints the addresses and schema string at the same time.
     */
    private void printStubMethod (PrintStream out, String port, String methodString)
            throws CompilationException
    {
        int idx = methodString.indexOf (":");
        String methodName = methodString.substring (0, idx);
        String soapAction = methodString.substring (idx+1);
        debug.debug (" - printing method " + methodName + " SOAPAction=" + soapAction);
        Method method = service.getMethod (port, methodName, soapAction);
        CrunchedSchema schema = method.getMethodSchema ();
        // Field names are built from the method name only, for example "_addresses_get" and
        // "_crunchedSchema_get".
        String addressesName = "_addresses_" + methodName;
        String crunchedSchemaName = "_crunchedSchema_" + methodName;
        QualifiedValue[] params = method.getParams ();
        QualifiedValue retval = method.getReturnValue ();
        String[] paramTypes = mapper.mapToTypeName (params);
        String[] paramNames = mapper.mapToIdentifier (params, true);
        String retvalType = mapper.mapToTypeName (retval);
        String parameters = buildParameterList (paramTypes, paramNames, params);
        boolean catchHeader = false;
    
        out.println ();
        out.println ("    /**");
        out.println ("     *  Available addresses for the method {@link #" + methodName +"}.");
        out.println ("     *  @see com.garnetor.soap.SOAPStub");
        out.println ("     */");
        // the - very optional - addresses array
        out.println ("    public static final String[] " + addressesName + " =");
        out.println ("        (new String[]" + CompilerUtils.serializeStringArray 
                (method.getAddresses ()) + ");");
        out.println ();
        // the - optional - crunched schema
        out.println ("    private static CrunchedSchema " + crunchedSchemaName + " = null;");
    
        // the method main comment
        out.println ();
        out.println ("    /**");
        out.println ("     *  Method " + methodName + " (with SOAPAction: '" + soapAction + "')");
        out.println ("     *  @see com.garnetor.soap.SOAPStub");
        out.println ("     */");
        // the method definition
        out.println ("    public " + retvalType + " " + methodName + " (" + parameters + ") ");
        out.print ("            throws SOAPStubException");
        // add possible exceptions
        for (Iterator faultIt=schema.getFaults ().iterator (); faultIt.hasNext (); ) {
            CrunchedSchema.Member fault = (CrunchedSchema.Member) faultIt.next ();
            String qname = (fault.namespace==null? "": fault.namespace) + ":" + fault.name;
            JavaDeserializer deser = sr.getExceptionDeserializer (qname);
            if (deser == null) {
                if (verbose) System.err.println ("Warning: fault " + qname + 
                        " doesn't have a deserializer");
                continue;
            }
            Class clazz = deser.deserializeToType (qname);
            if (!Throwable.class.isAssignableFrom (clazz))
                throw new CompilationException (
                    "fault deserialized into something else than a Throwable: " + clazz);
            out.print (",\n            " + clazz.getName ());
        }
        out.println (" {");
        // The call context is switched before the outer try. Its finally restores it however the
        // call ends: a return, a SOAPStubException or a declared fault exception.
        out.println ("        _switchCallContext();");
        out.println ("        try {");
    
        // first create method object
        out.println ("        // Create Method object");
        out.println ("        Method method;");
        out.println ("        try {");
        out.println (CompilerUtils.serializeJava ("method", method, addressesName, 
                    crunchedSchemaName, "            ", ",_sr"));
        out.println ("        } catch (Exception e) {");
        out.println ("            throw new SOAPStubException(\"Creating Method: \" + e.getMessage());");
        out.println ("        }");
        out.println ();
        out.println ("        JavaMapper mapper = new SOAPStubMapper();");
    
        // the marshalling
        if (params.length > 0) {
            out.println ();
            out.println ("        // Marshalling the parameters");
            out.println ("        QualifiedValue[] params = method.getParams();");
            out.println ("        Map refMap = new HashMap();");
            // now come parameter assignments
            out.println ("        try {");
            for (int i=0; i<params.length; i++) {
                if (params[i].getDirection () == QualifiedValue.DIR_IN ||
                        params[i].getDirection () == QualifiedValue.DIR_BOTH) {
                    if (params[i].getDirection () == QualifiedValue.DIR_BOTH) 
                        out.println ("            params["+i+"].toSoap("+paramNames[i]+".val, mapper, refMap, null);");
                    else {
                        // Nullable simple types are already mapped to wrapper class names, so the
                        // lookup finds nothing for them and they are passed without boxing.
                        String pc = (String) primitiveClasses.get (paramTypes[i]);
                        if (pc == null)
                            out.println ("            params["+i+"].toSoap("+paramNames[i]+", mapper, refMap, null);");
                        else
                            out.println ("            params["+i+"].toSoap(new "+pc+"("+
                                    paramNames[i]+"), mapper, refMap, null);");
                    }
                }
            }
            out.println ("        } catch (AdaptorException e) {");
            out.println ("            throw new SOAPStubException(\"Marshalling: \" + e.getMessage());");
            out.println ("        }");
        }
    
        // create the message
        out.println ();
        out.println ("        try {");
        // defaultBody is a class name, and the generated code uses its class literal.
        out.println ("            SOAPMessage message=method.getMessage ("+defaultBody+".class);");
    
        // process outgoing headers
        String[] headers = method.getRequestHeaders ();
        // The request header pass comes after the message is built and before it is turned into a
        // string. A processor's changes to the message are therefore part of what gets sent.
        if (headers.length != 0) {
            out.println ();
            out.println ("            // Process headers");
            // Headers come in pairs, so the array length must be even. The second item of a pair
            // may be null, and it is then written as the literal null. A pair with no processor
            // prints no call and needs no catch.
            for (int i=0; i<headers.length; i+=2) {
                String s = headerRepository.getProcessor (headers[i], headers[i+1], 
                        port, methodName);
                if (s != null) out.println ("            " + s + 
                        ".processOutgoing (message," + CompilerUtils.quoteString (headers[i]) + ", " + 
                        (headers[i+1]==null?"null":CompilerUtils.quoteString (headers[i+1])) + 
                        ",this);");
                if (s != null) catchHeader = true;
            }
            out.println ();
        }
    
        // send it
        out.println ("            // Make string from message to send it");
        out.println ("            StringWriter os = new StringWriter ();");
        out.println ("            message.toStream (os);");
        out.println ("            String request=os.toString ();");
        out.println ("            os=null;");
    
        // the address magic
        out.println ("            int addrCount = -1;");
        out.println ("            String firstAddr = address;");
        out.println ("            if (address == null) {");
        out.println ("                addrCount++;");
        // the "no address" handling
        out.println ("                if (!useBuiltinAddresses || " + addressesName + ".length < 1)");
        out.println ("                    throw new SOAPStubNoAddressException(\"No address to connect to.\");");
        out.println ("                firstAddr = " + addressesName + "[0];");
        out.println ("            }");
    
        // The sender class is fixed when the stub is generated, read from this compiler JVM's
        // system property, not when the stub runs. The generated code calls its no-argument
        // constructor.
        String senderImpl = System.getProperty (SOAP_SENDER_IMPL_PROPERTY);
        if (senderImpl == null) senderImpl = "com.garnetor.http.SOAPClientHelper";
        out.println ("            SOAPSender server = new " + senderImpl+"();");
        out.println ("            server.setAddress(firstAddr);");
        out.println ("            InputStream result = null;");
        out.println ();
        out.println ("            boolean good;");
        out.println ("            String exceptionMessage = \"\";");
        out.println ();
        out.println ("            // The real http sending and receiving");
        out.println ("            do {");
        out.println ("                good = true;");
        out.println ("                try {");
        // At runtime the stub's soapAction field, when set, overrides the SOAPAction compiled in
        // here.
        out.println ("                    result = server.send(request, (soapAction != null ? soapAction : " + CompilerUtils.quoteString (soapAction) + "));");
        // Only SOAPServerErrorException moves on to the next address. Any other exception from
        // send leaves the loop at once.
        out.println ("                } catch (SOAPServerErrorException e) {");
        out.println ("                    good = false;");
        out.println ("                    if (useBuiltinAddresses && (++addrCount)<" + addressesName + ".length) ");
        out.println ("                        server.setAddress(" + addressesName + "[addrCount]);");
        out.println ("                    else");
        out.println ("                        throw new SOAPStubNoAddressException(\"All addresses failed: \" + e.getMessage());");
        out.println ("                }");
        out.println ("            } while (!good);");
        out.println ();
    
        // we got back a response
        if (!method.isOneway ()) {
            out.println ("            message=SOAPMessage.parse (result,"+defaultBody+".class);");
    
            // process incoming headers
            headers = method.getResponseHeaders ();
            if (headers.length != 0) {
                out.println ();
                out.println ("            // Process headers");
                for (int i=0; i<headers.length; i+=2) {
                    String s = headerRepository.getProcessor (headers[i], headers[i+1], port, methodName);
                    if (s != null) out.println ("            " + s + 
                            ".processIncoming (message,message.getHeaderMember ("
                            + CompilerUtils.quoteString (headers[i]) + ", " + 
                            (headers[i+1]==null?"null":CompilerUtils.quoteString (headers[i+1])) + "),"+
                            CompilerUtils.quoteString (headers[i]) + ", " + 
                            (headers[i+1]==null?"null":CompilerUtils.quoteString (headers[i+1])) + 
                            ",this" + ");");
                }
                out.println ();
            }
            // The HeaderProcessingException catch is emitted for every two-way method, whether or
            // not it has response headers.
            catchHeader = true;
    
            out.println ("            message.checkHeaders ();");
            out.println ("            method.parseMessage(message,true);");
            out.println ("        } catch (DemarshallException e) {");
            out.println ("            throw new SOAPStubException(\"Demarshalling the response: \" + e.getMessage());");
        }
    
        if (catchHeader) {
            out.println ("        } catch (HeaderProcessingException e) {");
            out.println ("            throw new SOAPStubException(\"Internal Header Processing Exception: \" + e.getMessage());");
        }
        out.println ("        } catch (NoValueException e) {");
        out.println ("            throw new SOAPStubException(\"Internal No Value Exception: \" + e.getMessage());");
        out.println ("        } catch (MessageBuildException e) {");
        out.println ("            throw new SOAPStubException(\"Internal DOM Exception: \" + e.getMessage());");
        out.println ("        } catch (MalformedURLException e) {");
        out.println ("            throw new SOAPStubException(\"Malformed URL: \" + e.getMessage());");
        out.println ("        } catch (IOException e) {");
        out.println ("            throw new SOAPStubException(\"Internal IO Exception (shouldn't ever happen): \" + ");
        out.println ("                    e.getMessage());");
        out.println ("        }");
        out.println ();
    
        // demarshalling the response
        if (!method.isOneway ()) {
            // setResponse switches the Method to its response side. From here on, params,
            // paramTypes and paramNames describe the response parameters, not the request ones.
            method.setResponse ();
            params = method.getParams ();
            paramTypes = mapper.mapToTypeName (params);
            paramNames = mapper.mapToIdentifier (params, true);

            // handling faults and exceptions
            out.println ("        // Handling faults");
            out.println ("        if (method.isFault()) {");
            out.println ("            Throwable faultException = method.getFaultException();");
            out.println ("            if (faultException != null) {");
            // Declared fault classes are tested in schema order, then SOAPApplicationException.
            // Anything else falls through to a SOAPStubFaultException that wraps the fault
            // message. fillInStackTrace makes the rethrown exception point at the stub call.
            for (Iterator faultIt=schema.getFaults ().iterator (); faultIt.hasNext (); ) {
                CrunchedSchema.Member fault = (CrunchedSchema.Member) faultIt.next ();
                String qname = (fault.namespace==null? "": fault.namespace) + ":" + fault.name;
                JavaDeserializer deser = sr.getExceptionDeserializer (qname);
                // This skips faults without a deserializer, just as the throws clause above does,
                // so every class tested here is also declared.
                if (deser == null) continue;
                Class clazz = deser.deserializeToType (qname);
                out.println ("                if (faultException instanceof " + clazz.getName () + ")");
                out.println ("                    throw (" + clazz.getName () + ") faultException.fillInStackTrace();");
            }
            out.println ("                if (faultException instanceof SOAPApplicationException)");
            out.println ("                    throw (SOAPApplicationException) faultException.fillInStackTrace();");
            out.println ("            }");
            // or a simple fault came
            out.println ();
            out.println ("            SOAPMessage fault = method.getFault();");
            out.println ("            throw new SOAPStubFaultException(fault);");
            out.println ("        }");
    
            // now come parameter demarshaling
            if (params.length > 0) {
                int firstDirection = params[0].getDirection ();
                // don't print empty parameter handling
                if (firstDirection != QualifiedValue.DIR_RETURN || params.length > 1) {
                    out.println ();
                    out.println ("        // Demarshalling the parameters");
                    out.println ("        params = method.getParams();");
                    out.println ();
                    out.println ("        try {");
                    for (int i=0; i<params.length; i++) {
                        int direction = params[i].getDirection ();
                        if (direction != QualifiedValue.DIR_BOTH && direction != QualifiedValue.DIR_OUT) 
                                continue;
                            out.println ("            "+paramNames[i]+".val = params["+i+"].toJava(" + paramTypes[i] + ".class, mapper);");
                    }
                    out.println ("        } catch (AdaptorException e) {");
                    out.println ("            throw new SOAPStubException(\"Demarshalling: \" + e.getMessage());");
                    out.println ("        }");
                }
            }
    
            // the return value
            if (retval != null) {
                // A primitive return is fetched through its wrapper class and unboxed. A null
                // result becomes the primitive default. For example, "int" produces a
                // java.lang.Integer resultObj, then resultObj.intValue(), and 0 if it is null.
                boolean primit = primitiveDefaults.containsKey (retvalType);
                out.println ();
                out.println ("        // Demarshalling the return value");
                if (primit) out.println ("        " + retvalType + " result;");
                        else out.println ("        " + retvalType + " result = null;");
                out.println ();
                out.println ("        QualifiedValue retval = method.getReturnValue();");
                out.println ();
                out.println ("        try {");
                if (primit) {
                    String pc = (String) primitiveClasses.get (retvalType);
                    out.println ("            " + pc + " resultObj = (" + pc + ")retval.toJava(" + pc + ".class, mapper);");
                    out.println ("            if (resultObj != null) result = resultObj." + retvalType + "Value();");
                    out.println ("            else result = " + primitiveDefaults.get (retvalType) + ";");
                } else 
                    out.println ("            result = (" + retvalType + ")retval.toJava(" + 
                            retvalType + ".class, mapper);");
                out.println ("        } catch (AdaptorException e) {");
                out.println ("            throw new SOAPStubException(\"Demarshalling: \" + e.getMessage());");
                out.println ("        }");
                out.println ();
                out.println ("        return result;");
            }
        }
        
        out.println ("        } finally {");
        out.println ("            _restoreCallContext();");
        out.println ("        }");
        out.println ("    }"); // end of method
    }

    /**
     *  Prints the help screen and exits.
     */
    private static void helpAndExit (int exitCode)
    {
        System.err.println ("Usage: ServiceCompiler [OPTIONS] serviceFile [portName [className]]");
        System.err.println ("   serviceFile - the path to the service description file to compile");
        System.err.println ("   portName    - the name of the port in this serviceFile to compile");
        System.err.println ("   className   - the name of the resulting class");
        System.err.println ("                 (this doesn't affect helper structure classes)");
        System.err.println ("Options:");
        System.err.println ("   -h   or --help          - show this screen");
        System.err.println ("   -c X or --config X      - configuration file listing header processors");
        System.err.println ("   -S X or --serializers X - configuration file listing custom serializers");
        System.err.println ("   -m X or --mapping X     - configuration file listing custom mappings");
        System.err.println ("   -s   or --nostubs       - don't generate client stub classes");
        System.err.println ("   -i   or --noimpls       - don't generate implementation classes");
        System.err.println ("   -v   or --verbose       - be verbose");
        System.err.println ("   -u   or --unsafe        - can overwrite existing files");
        System.err.println ("   -p X or --package X     - place all created classes into package X");
        System.err.println ("   -b X or --body X        - default body construct class for SOAP messages");
        System.err.println ("   -d X or --dir X         - where to put generated files");
        System.err.println ("   -l   or --list          - (debug) list internal schema instead of compiling");
        System.err.println ("Properties:");
        System.err.println ("   " + SOAP_SENDER_IMPL_PROPERTY + "   - implementation of SOAPSender, default HTTP");
        System.err.println ("Anything other will be taken for a normal parameter.");
        System.err.println ();
        System.exit (exitCode);
    }

    /**
     *  The main function used to call from command line.
     */
    public static void main (String[] args)
    {
        DebugSystem.configure ();
        boolean verbose = false;                   // be verbose -- default no
        boolean safe = true;                       // must not overwrite -- default yes
        boolean list = false;                      // list only -- default no
        int what = BOTH;                           // what to generate -- default both
        String serviceUrl = null;                  // (local) path to service description
        String packageName = null;                 // the package resulting classes go to
        String className = null;                   // the name of the result class
        String portName = null;                    // service's port name to compile
        String repoPath = null;                    // the header processor repository path
        String serializers = null;                 // the serializer configuration path
        String destDir = null;                     // destination directory for files
        String mappingUri= null;                   // the mapping SOAP -> java
        String defaultBodyClass = null;            // default body construct class name

        int i=0;
        try {
            for (; i<args.length; i++) {
                if (args[i].equals ("-v") || args[i].equals ("--verbose"))
                    { verbose = true; continue; }
                if (args[i].equals ("-u") || args[i].equals ("--unsafe"))
                    { safe = false; continue; }
                if (args[i].equals ("-l") || args[i].equals ("--list"))
                    { list = true; continue; }
                if (args[i].equals ("-s") || args[i].equals ("--nostubs"))
                    { what &= ~STUBS; continue; }
                if (args[i].equals ("-i") || args[i].equals ("--noimpls"))
                    { what &= ~SKELETONS; continue; }
                if (args[i].equals ("-h") || args[i].equals ("--help"))
                    helpAndExit (0);
                // Options that take a value are recognized only when a value follows them. A
                // trailing "-p" is therefore taken as a positional argument.
                if ((args[i].equals ("-p") || args[i].equals ("--package")) && i<args.length-1)
                    { packageName = args[++i]; continue; }
                if ((args[i].equals ("-d") || args[i].equals ("--dir")) && i<args.length-1)
                    { destDir = args[++i]; continue; }

                if ((args[i].equals ("-S") || args[i].equals ("--serializers")) && i<args.length-1)
                    { serializers = args[++i]; continue; }
                if ((args[i].equals ("-m") || args[i].equals ("--mapping")) && i<args.length-1)
                    { mappingUri = args[++i]; continue; }
                if ((args[i].equals ("-c") || args[i].equals ("--config")) && i<args.length-1)
                    { repoPath = args[++i]; continue; }

                if ((args[i].equals ("-b") || args[i].equals ("--body")) && i<args.length-1)
                    { defaultBodyClass = args[++i]; continue; }

                // Positional arguments fill serviceFile, portName and className in that order. A
                // fourth one is an error.
                if (serviceUrl == null) serviceUrl = args[i];
                else if (portName == null) portName = args[i];
                else if (className == null) className = args[i];
                else {
                    System.out.println ("Too many arguments!");
                    helpAndExit (-1);
                }
            }
            if (serviceUrl == null) helpAndExit (-1);
            
            // serialization init
            JavaSerializationRepository sr = null;
            // Without -S, the constructor supplies an empty serialization repository.
            if (serializers != null) {
                sr = new JavaSerializationRepository ();
                sr.load (serializers);
            }
            
            // mapping
            Map mapping = null;
            if (mappingUri != null)
                mapping = loadSoapToJavaMapping (mappingUri);

            // pass us out and do some work
            ServiceCompiler compiler = new ServiceCompiler (serviceUrl, verbose, safe, repoPath, 
                    sr, destDir, mapping, defaultBodyClass);
            if (list) compiler.listSchema (portName);
            else compiler.compile (portName, packageName, className, what);
        } catch (Exception e) {
            e.printStackTrace ();
            System.err.println ("Fault " + e.getClass () + ": " + e.getMessage ());
            System.exit (-1);
        }
    }

    //*************************************************************************
    // primitive classes content

    /** Mapping of wrapper classes to primitive type names. */
    static final Map primitiveTypes = new HashMap ();
    /** Mapping of primitive type names to wrapper class names. */
    static final Map primitiveClasses;
    /** Default null values of primitives. */
    static final Map primitiveDefaults;

    static { 
        primitiveTypes.put (Boolean.class, "boolean"); 
        primitiveTypes.put (Byte.class, "byte"); 
        primitiveTypes.put (Character.class, "char"); 
        primitiveTypes.put (Double.class, "double"); 
        primitiveTypes.put (Float.class, "float"); 
        primitiveTypes.put (Integer.class, "int"); 
        primitiveTypes.put (Long.class, "long"); 
        primitiveTypes.put (Short.class, "short"); 
        primitiveClasses = new HashMap ();
        primitiveClasses.put ("boolean", "java.lang.Boolean"); 
        primitiveClasses.put ("byte", "java.lang.Byte"); 
        primitiveClasses.put ("char", "java.lang.Character"); 
        primitiveClasses.put ("double", "java.lang.Double"); 
        primitiveClasses.put ("float", "java.lang.Float"); 
        primitiveClasses.put ("int", "java.lang.Integer"); 
        primitiveClasses.put ("long", "java.lang.Long"); 
        primitiveClasses.put ("short", "java.lang.Short"); 
        primitiveDefaults = new HashMap ();
        // These defaults are source text pasted into generated code after "result =". The "0" for
        // char works as an int constant assignment.
        primitiveDefaults.put ("boolean", "false"); 
        primitiveDefaults.put ("byte", "0"); 
        primitiveDefaults.put ("char", "0"); 
        primitiveDefaults.put ("double", "0"); 
        primitiveDefaults.put ("float", "0"); 
        primitiveDefaults.put ("int", "0"); 
        primitiveDefaults.put ("long", "0"); 
        primitiveDefaults.put ("short", "0"); 
    }


    //*************************************************************************
    // This class serves as helper class to generate Java class definitions
    // out of QualifiedValues
    // [not static, to obtain access to some important things]
    private class Mapper extends SOAPStubMapper
    {
        private Map soapToJava = new HashMap ();    // mapping from SOAP type IDs to Java class names
        private Map helperClasses = new HashMap ();       // helper classes in className -> QualifiedValue
        private List helperClassNames = new ArrayList ();  // helper class names in creation order
        private int typeCounter = 0;                      // counter for helper classes

        Mapper (Map soapToJava)
        {
            if (soapToJava != null) this.soapToJava.putAll (soapToJava);
        }
    
        /**
         *  Returns a Java type name for the type of the given value.
         *  @param qv a QualifiedValue to create type from
         *  @param canPrimit passed on when determining the class of simple values
         *  @return the type name mapped to Java identifier or "void"
         *     if qv is null.
         */
        String mapToTypeName (QualifiedValue qv, boolean canPrimit) throws CompilationException
        { 
            String result = null; 
            debug.debug ("Mapping type " + qv);
    
            if (qv == null) result = "void"; 
            else switch (qv.getKind ()) {
                // For a simple value that is not nullable, a wrapper class maps to its primitive
                // name, so Integer becomes "int". A nullable one keeps its class name, such as
                // "java.lang.Integer".
                case QualifiedValue.KND_PRIMIT: 
                case QualifiedValue.KND_CUSTOM:
                    Class clazz = qv.primitiveType (canPrimit);
                    if (clazz == null) throw new CompilationException ("Serializing to unknown class (null)");
                    if (!qv.isNullable ()) result = (String) primitiveTypes.get (clazz);
                    if (result == null) result = getClassName (clazz);
                    break;
                case QualifiedValue.KND_STRUCT: // we have to create class
                    String typeName = qv.getType ();
                    String typeURI = qv.getTypeURI ();
                    // The cache key is "uri:name", and a null part is kept as the text "null". For
                    // example, type "Order" with URI "urn:x" gives "urn:x:Order", and with no URI
                    // it gives "null:Order". A key that is already there, either preset from the
                    // mapping file or generated earlier, is used as it stands.
                    String typeID = typeURI + ":" + typeName;
                    result = (String) soapToJava.get (typeID);
                    if (result == null) {
                        // The helper class takes the mapped type name unless the type has no name
                        // or that name is already a key of helperClasses. In those cases it falls
                        // back to a numbered name: "Struct0", "Struct1", and so on, in creation
                        // order. typeCounter only grows, so numbered names never repeat within one
                        // Mapper.
                        if (typeName != null && !helperClasses.containsKey (mapName (typeName)))
                                result = mapName (typeName);
                        else result = "Struct" + (typeCounter++);
                        // The type is registered in soapToJava and helperClasses before any member
                        // is mapped. A structure that refers to itself, directly or through
                        // others, therefore finds its own name in the cache while printHelperClass
                        // runs, instead of mapping it again without end.
                        soapToJava.put (typeID, result);
                        helperClasses.put (result, qv);
                        helperClassNames.add (result);
                    }
                    break;
                // An array is its component type followed by one "[]" per dimension. For example,
                // two dimensions of int give "int[][]".
                case QualifiedValue.KND_ARRAY:                       
                    QualifiedValue comp = qv.getComponent ();
                    StringBuffer compName = new StringBuffer (mapToTypeName (comp, canPrimit));
                    for (int i=0; i<qv.getDimensionCount (); i++)
                        compName.append ("[]");
                    result = compName.toString ();
                    break;
                // Any kind not listed leaves the result null.
                case QualifiedValue.KND_IREF:
                    result = "java.lang.Object";
            }
            debug.debug ("-> " + result);
            return result;
        }

        private String getClassName (Class x)
        {
            // Class.getName spells arrays in internal form, such as "[I". This recursion turns
            // them into source form, so a two-dimensional String array gives
            // "java.lang.String[][]".
            if (x.isArray ()) return getClassName (x.getComponentType ()) + "[]";
            return x.getName ();
        }

        String mapToTypeName (QualifiedValue qv) throws CompilationException
        {
            // canPrimit is true only for arrays, and it is passed on to the component type's
            // mapping.
            return mapToTypeName (qv, qv!=null && qv.getKind () == QualifiedValue.KND_ARRAY);
        }

        /**
         *  For a set of qualified values creates corresponding a set of Java
         *  type names.
         *  @param qv the array to process
         *  @return the set of resulting Java types
         */
        String[] mapToTypeName (QualifiedValue[] qv) throws CompilationException
        {
            int len = qv.length;
            String[] tns = new String [len];
            for (int i=0; i<len; i++) 
                tns[i] = mapToTypeName (qv[i]);
            return tns;
        }

        /**
         *  Creates a nice identifier out of the QualifiedValue name.
         *  @param qv the qualified value to process
         *  @param param if the result is to be a name of a parameter of a 
         *    method (if false it is gonna be a member of a helper structure).
         *  @return the resulting identifier
         */
        String mapToIdentifier (QualifiedValue qv, boolean param)
        {
            // Parameters get a leading underscore, so "count" becomes "_count". This keeps them
            // apart from the stub's unprefixed locals: method, params, mapper, message and result.
            if (param) return '_' + qv.getName ();
            else return ServiceCompiler.this.mapper.mapName (qv.getName ());
        }
            
        /**
         *  Creates a nice identifiers out of the array of QualifiedValues' names.
         *  @param qvs the qualified value array to process
         *  @param param if the result is to be a name of a parameter of a 
         *    method (if false it is gonna be a member of a helper structure).
         *  @return the resulting identifier
         */
        String[] mapToIdentifier (QualifiedValue[] qvs, boolean param)
        {
            int len = qvs.length;
            String[] tns = new String [len];
            for (int i=0; i<len; i++) 
                tns[i] = mapToIdentifier (qvs[i], param);
            return tns;
        }
    
        /**
         *  Generates all helper structure classes for structures that we have
         *  collected during processing.
         */
        void printHelperClasses (String packageName) throws CompilationException
        {
            // The size is read again on every pass on purpose: printing one helper class maps its
            // members, and a member that is itself a structure appends a new name to
            // helperClassNames during this loop. Those nested helpers get printed by later passes
            // of the same loop.
            for (int i=0; i<helperClassNames.size (); i++) {
                String name = (String) helperClassNames.get (i);
                printHelperClass (packageName, name, (QualifiedValue) helperClasses.get (name));
            }
        }
    
        /**
         *  Generates a helper structure class for a complicated QualifiedValue.
         *  Member types are generated using mapToTypeName (),
         *  names - mapToIdentifier ().
         *  @param classname name of the class to create
         *  @param qv a value to process
         */
        void printHelperClass (String packageName, String classname, QualifiedValue qv) throws CompilationException
        {
            debug.debug ("Printing helper class " + packageName + "." + classname + " -> QV " + qv);
            PrintStream out = openSourceFile (packageName, classname);
            Struct struct = (Struct) qv.createEmpty ();
    
            printSourceFileHeader (out, packageName);
            out.println ("public class " + classname + " {");
            QualifiedValue[] members = struct.getMembers ();
            for (int i=0; i<members.length; i++) {
                out.println ("    public " + mapToTypeName (members[i]) + " " + 
                        mapToIdentifier (members[i], false) + ";");
            }
            out.println ("}");
            out.close ();
        }
    }
}
