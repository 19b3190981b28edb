package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.soap.JavaMapper;
import com.garnetor.soap.Method;
import com.garnetor.soap.NoValueException;
import com.garnetor.soap.QualifiedValue;
import com.garnetor.soap.Service;
import com.garnetor.soap.ServiceParsingException;
import com.garnetor.soap.Struct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.log4j.Category;

public class SCLCompilerC {
    private static Category debug = Category.getInstance ("SOAP.Compiler");
    private Service scl;
    private String sclPath;
    private Map interStructs = new HashMap ();
    private Vector interStructNames = new Vector ();
    private Map structures = new HashMap ();
    private Map methodNames = new HashMap ();
    private Map addresses = new HashMap ();
    private JavaMapper mapper = new CMapper ();
    private boolean verbose = false;
    private boolean safe = true;
    private static final String INTERREF_C_TYPE = "SCL_Stub*";
    private static final String GENERAL_INTERREF_C_TYPE = "SOAP_ReferencedInterface*";

    /**
     * @param sclUrl An URL of the SCL file
     */
    public SCLCompilerC (String sclUrl, boolean verbose, boolean safe) throws ServiceParsingException {
        scl = Service.getInstance (sclUrl);
        sclPath = sclUrl;
        this.verbose = verbose;
        this.safe = safe;
    }

    /**
     * Compiles the scl into the class
     * @param portToImplement If not null only the one port with this name will be processed.
     * @param className If null then the file name will default to "scl.*" and the classes
     * will be named after the ports.
     * Otherwise it will be used as the name of resulting classes.
     * This doesn't affect the helper struct classes.
     * @throws CompilationException
     */
    public void compile (String portToImplement, String className) throws CompilationException {
        interStructs.clear ();
        interStructNames.clear ();
        // one C++ name a struct type for all ports, as they share the Structs file
        structures.clear ();
        boolean doneSomething = false;
        String fileName = (className == null ? "scl" : className);
        /* Open the output file */
        PrintStream outh = openFilePrintStream (fileName + ".h");
        PrintStream outcpp = openFilePrintStream (fileName + ".cpp");
        /* Print file heading */
        printFileHeading (outh);
        printFileHeading (outcpp);
        // print the header guard for the header file
        outh.println ();
        // The guard is the file name upper-cased with dots turned into underscores; for example,
        // "my.svc" gives MY_SVC_HEADER_GUARD_. Other characters are copied unchanged.
        outh.println ("#ifndef " + fileName.toUpperCase ().replace ('.', '_') + "_HEADER_GUARD_");
        outh.println ("#define " + fileName.toUpperCase ().replace ('.', '_') + "_HEADER_GUARD_");
        outh.println ();
        outh.println ("#include \"" + fileName + "Structs.h\"");
        outh.println ("#include <soap/SOAP_base.h>");
        outh.println ("#include <soap/SCL_all.h>");
        outh.println ("#include <soap/HTTP_SOAPClientHelper.h>");
        outh.println ("#include <dom/DOMString.hpp>");
        outh.println ("#include <sax/SAXException.hpp>");
        // print the include for the cpp file
        outcpp.println ();
        outcpp.println ("#include \"" + fileName + ".h\"");
        outcpp.println ("#include <strstream>");
        /* Generate classes */
        /* Whole scl */
        String[] ports = scl.getPorts (); // all ports
        for (int i = 0; i < ports.length; i++) {
            if (portToImplement == null || portToImplement.equals (ports[i])) {
                // clean the process-storage variables
                methodNames.clear ();
                addresses.clear ();
                String port = ports[i];
                // A given className is used only when one port is selected. When all ports are
                // compiled, each class is named after its port, so several ports cannot produce
                // the same class name in one header.
                String classname = (portToImplement == null || className == null) ? port : className;
                /* Print port */
                printPortClass (outh, outcpp, port, classname);
                /* Print an Implementation skeleton */
                printImplClass (
                    port,
                    port + "Impl",
                    fileName + "Structs.h");
                doneSomething = true;
            }
        }
        // print the header guard for the header file
        outh.println ("#endif");
        /* Close the output file */
        outh.close ();
        // The Structs and IA files are written only after every port has been printed. The struct
        // types are collected as a side effect of printing the ports, so the Structs header would
        // be incomplete if it were written first.
        outcpp.close ();
        /* Print structs of the interfaces */
        printInterStructs (fileName + "Structs");
        /* Print implementation adaptor class */
        printIA (fileName, fileName, portToImplement);
        // All output files are written even when no port matched; only a warning is printed.
        if (!doneSomething) {
            if (portToImplement == null)
                System.err.println ("Warning: no port was processed.");
            else
                System.err.println ("Warning: no such port: " + portToImplement);
        }

    }

    private void printIA (String classname, String stubFileName, String portToImplement) throws CompilationException {
        // The adaptor's class name and file names both come from classname. With the default "scl"
        // this gives class sclIA in sclIA.h and sclIA.cpp. stubFileName names the stub header to
        // include.
        String fileName = classname;
        /* Open the output files */
        PrintStream outh = openFilePrintStream (fileName + "IA.h");
        PrintStream outcpp = openFilePrintStream (fileName + "IA.cpp");
        /* Print file heading */
        printFileHeading (outh);
        printFileHeading (outcpp);
        // print the header guard for the header file
        outh.println ();
        outh.println ("#ifndef " + fileName.toUpperCase ().replace ('.', '_') + "_IA_HEADER_GUARD_");
        outh.println ("#define " + fileName.toUpperCase ().replace ('.', '_') + "_IA_HEADER_GUARD_");
        outh.println ("#include <soap/SOAP_ImplementationAdaptor.h>");
        outh.println ("#include <soap/SOAP_Method.h>");
        outh.println ("#include <soap/SCL.h>");
        outh.println ("#include <dom/DOMString.hpp>");
        // print the includes for the cpp file
        outcpp.println ();
        outcpp.println ("#include \"" + fileName + "IA.h\"");
        outcpp.println ("#include \"" + fileName + "Structs.h\"");
        outcpp.println ("#include \"" + stubFileName + ".h\"");
        String[] ports = scl.getPorts ();
        // only the port compiled, when one is chosen
        if (portToImplement != null)
            ports = scl.hasPort (portToImplement) ? new String[] {portToImplement} : new String[0];
        for (int i = 0; i < ports.length; i++) {
            String portName = ports[i];
            outcpp.println ("#include \"" + portName + "Impl.h\"");
        }
        outcpp.println ("#include <parsers/DOMParser.hpp>");
        outcpp.println ("#include <framework/MemBufInputSource.hpp>");
        outcpp.println ("#include <soap/SOAP_Primitive.h>");
        outcpp.println ("#include <soap/SOAP_Struct.h>");
        outcpp.println ("#include <soap/SCL_Stub.h>");
        outcpp.println ("#include <soap/SOAP_Exception.h>");
        outcpp.println ("#include <soap/SCL_MethodInfo.h>");
        outcpp.println ("#include <soap/SCL_HelperStruct.h>");
        outcpp.println ("#include <strstream>");
        // print the adaptor class
        outh.println ();
        outh.println ("class " + classname + "IA : public SOAP_ImplementationAdaptor {");
        outh.println ();
        outh.println ("public:");
        outh.println ("    " + classname + "IA();");
        outh.println ("    int handleRequest(DOMString request, DOMString soapAction, DOMString &out);");
        outh.println ();
        outh.println ("private:");
        // print the constructor
        outcpp.println ();
        outcpp.println (classname + "IA::" + classname + "IA() {");
        outcpp.println ("}");
        // for every server-port & method, make a method invoking them
        int methodCount = 0;
        // methodIDs maps "name:SOAPAction" to the number used in invoke_N. Numbers start at 1 and
        // run across all ports; for example, two ports with two methods each give invoke_1 to
        // invoke_4.
        Map methodIDs = new HashMap ();
        for (int i = 0; i < ports.length; i++) {
            String[] methods = scl.getPortMethods (ports[i]);
            for (int j = 0; j < methods.length; j++) {
                methodCount++;
                // Port method strings have the form "name:SOAPAction" and are split at the first
                // colon, so the action may contain colons. For example, "getQuote:urn:q#get" gives
                // the name getQuote and the action urn:q#get.
                String methodName = methods[j].substring (0, methods[j].indexOf (':'));
                String methodAction = methods[j].substring (methods[j].indexOf (':') + 1);
                Method method = scl.getMethod (ports[i], methodName, methodAction);
                methodIDs.put (method.getName () + ":" + method.getSOAPAction (), new Integer (methodCount));
                outcpp.println ();
                /* Print the method header */
                outh.println ("    DOMString invoke_" + methodCount + "(SOAP_Message &msg, DOMString &soapAction);");
                /* Print the method heading */
                outcpp.println ("DOMString " + classname + "IA::invoke_" + methodCount + "(SOAP_Message &msg, DOMString &soapAction) {");
                printMethodIA (outcpp, ports[i] + "Impl", method);
                outcpp.println ("}");
            }
        }
        // print the IA part
        outh.println ("};");
        outh.println ("#endif");
        /* the cpp part */
        outcpp.println ();
        // The generated handleRequest returns 1 when a method ran and 0 otherwise. After a
        // SOAP_AdaptorException, out carries its message; other exceptions leave out untouched.
        outcpp.println ("int " + classname + "IA::handleRequest(DOMString request, DOMString soapAction, DOMString &out) {");
        // SOAPAction header values usually arrive in quotes. The comparisons below use the
        // unquoted SCL action.
        outcpp.println ("    soapAction = stripQuotes(soapAction);");
        // The parser is a function static shared by all requests, and it is reset at the end of
        // each one.
        outcpp.println ("    static DOMParser parser;");
        outcpp.println ("    parser.setDoNamespaces(1);");
        outcpp.println ("    XMLByte *tmp = (XMLByte*)request.transcode();");
        outcpp.println ();
        outcpp.println ("    MemBufInputSource is(tmp, strlen((char*)tmp), DOMString(\"response\").rawBuffer());");
        outcpp.println ("    parser.parse(is);");
        outcpp.println ("    #ifndef WIN32");
        outcpp.println ("    delete tmp; tmp = 0;");
        outcpp.println ("    #endif");
        outcpp.println ();
        outcpp.println ("    DOM_Document msg = parser.getDocument();");
        outcpp.println ();
        // convert the DOM_Document into SOAP_Message
        outcpp.println ("    SOAP_Message soapMsg(msg);");
        outcpp.println ("    SOAP_Construct first = soapMsg.getBodyConstruct().getFirstConstruct();");
        outcpp.println ();
        outcpp.println ("    DOMString msgName = first.getName();");
        outcpp.println ("    int retval = 0;");
        outcpp.println ();
        outcpp.println ("    try {");
        // for every server-port & method, make a method invoking them
        for (int i = 0; i < ports.length; i++) {
            String[] methods = scl.getPortMethods (ports[i]);
            for (int j = 0; j < methods.length; j++) {
                String methodName = methods[j].substring (0, methods[j].indexOf (':'));
                String methodAction = methods[j].substring (methods[j].indexOf (':') + 1);
                Method method = scl.getMethod (ports[i], methodName, methodAction);
                outcpp.println ("        if (msgName.equals(" + CompilerUtils.quoteString (method.getName ()) + ") &&");
                outcpp.println ("            soapAction.equals(" + CompilerUtils.quoteString (method.getSOAPAction ()) + ")) {");
                outcpp.println ("            out = invoke_" + methodIDs.get (method.getName () + ":" + method.getSOAPAction ()) + "(soapMsg, soapAction);");
                outcpp.println ("            retval = 1;");
                outcpp.println ("        } else");
            }
        }
        for (int i = 0; i < ports.length; i++) {
            String[] methods = scl.getPortMethods (ports[i]);
            for (int j = 0; j < methods.length; j++) {
                String methodName = methods[j].substring (0, methods[j].indexOf (':'));
                String methodAction = methods[j].substring (methods[j].indexOf (':') + 1);
                Method method = scl.getMethod (ports[i], methodName, methodAction);
                outcpp.println ("        if (msgName.equals(" + CompilerUtils.quoteString (method.getName ()) + ")) {");
                outcpp.println ("            out = invoke_" + methodIDs.get (method.getName () + ":" + method.getSOAPAction ()) + "(soapMsg, soapAction);");
                outcpp.println ("            retval = 1;");
                outcpp.println ("        } else");
            }
        }
        // previous method heading leaves an alternative open
        outcpp.println ("            retval = 0;");
        outcpp.println ("    } catch (SOAP_AdaptorException &e) {");
        outcpp.println ("        out = e.getMessage();");
        outcpp.println ("        retval = 0;");
        outcpp.println ("    } catch (...) { retval = 0; };");
        outcpp.println ();
        outcpp.println ("    parser.reset();");
        outcpp.println ("    return retval;");
        outcpp.println ("}");
        /* Close the output file */
        outh.close ();
        outcpp.close ();
    }

    private void printMethodIA (PrintStream outcpp, String portName, Method method) throws CompilationException {
        /* Get the params and return value */
        outcpp.println ("    static " + portName + " *defaultInstance = new " + portName + "();");
        QualifiedValue[] params = method.getParams ();
        QualifiedValue retval = method.getReturnValue ();
        String retvalType = getPrimitiveTypeName (retval); // is it a primitive type?
        if (retvalType == null) // no, it isn't
            retvalType = handleValueType (retval, GENERAL_INTERREF_C_TYPE);
        // nullable return values other than interface references (kind 3) are returned as pointers
        if (!retvalType.equals ("void") && (retval.isNullable () && retval.getKind () != QualifiedValue.KND_IREF))
            retvalType += "*";
        /* print the parameters as static arrays */
        outcpp.println ();
        printMethodInfoAddresses (outcpp, method);
        // the methodinfo
        outcpp.println ("    static SCL_MethodInfo methodInfo(" + CompilerUtils.serializeC (method, "            ") + ");");
        outcpp.println ();
        /* Create and demarshall the method */
        outcpp.println ("    SOAP_Method *method = new SOAP_Method(methodInfo);");
        outcpp.println ("    try {");
        outcpp.println ("        method->parseMessage(msg);");
        outcpp.println ("    } catch (SOAP_Exception &e) {");
        outcpp.println ("        throw SOAP_AdaptorException(e.getMessage());");
        outcpp.println ("    } catch (...) {");
        outcpp.println ("        throw SOAP_AdaptorException(\"Unexpected exception caught during parsing message!\");");
        outcpp.println ("    }");
        outcpp.println ();
        /* Print parameters */
        outcpp.println ("    // the parameters");
        if (!retvalType.equals ("void")) {
            outcpp.print ("    " + retvalType + " result");
            // A nullable result starts at 0, so a null from the implementation can be told apart
            // when the return value is marshalled.
            if (isOut (retval) || retval.isNullable ()) // create a new reference for a extra output parameter or retval
                outcpp.print (" = 0");
            outcpp.println (";");
        }
        for (int i = 0; i < params.length; i++) {
            String typeName = getPrimitiveTypeName (params[i]);
            if (typeName == null) // no, it isn't primitive
                typeName = handleValueType (params[i], GENERAL_INTERREF_C_TYPE);
            /* Declare the actual parameters */
            outcpp.print ("    " + typeName);
            // primitive DataTypes are sent as values,
            // StructuredDataTypes as references,
            // Interface references (kind 3) as builtin types (pointer)
            // "out" parameters are "passed by reference"
            if (params[i].getKind () != QualifiedValue.KND_IREF)
                outcpp.print ((isOut (params[i]) || params[i].isNullable ()) ? "* " : " ");
            outcpp.print (handleParamName (params[i]));
            if (isOut (params[i]) || params[i].isNullable ()) // create a new reference for a extra output parameter
                outcpp.print (" = 0");
            outcpp.println (";");
        }
        // the request parameters, kept for the cleanup after the response parameters replace them
        QualifiedValue[] paramsToDelete = params;

        /* Demarshall the parameters */
        if (params.length > 0) {
            outcpp.println ();
            outcpp.println ("    // demarshalling the parameters");
            // Entry i of the generated array pairs with params[i]. All index-based access below
            // relies on the SCL order and the runtime order matching.
            outcpp.println ("    SOAP_QualifiedValueArray *params = new SOAP_QualifiedValueArray(method->getParams());");
            outcpp.println ();
            // declaring the "structs" reference holders
            for (int i = 0; i < params.length; i++) {
                if (!isPrimitive (params[i])) // isn't primitive
                    if (params[i].getKind () != QualifiedValue.KND_IREF) // is structured data type
                        outcpp.println ("    " + handleValueType (params[i], GENERAL_INTERREF_C_TYPE) + (isOut (params[i]) || params[i].isNullable () ? "*" : "") + " *_tmp" + i + " = 0;");
            }
            // now demarshalling the parameters
            outcpp.println ("    try {");
            for (int i = 0; i < params.length; i++) {
                // Directions are 0 for in, 1 for out and 2 for inout. Out-only parameters are
                // skipped here and stay at their initial 0 until the implementation sets them.
                if (params[i].getDirection () == QualifiedValue.DIR_IN ||
                    params[i].getDirection () == QualifiedValue.DIR_BOTH) { // only if it is an "in" or "inout" parameter
                    if (isPrimitive (params[i])) { // if it is primitive, then it is assigned simply

                        outcpp.println (
                            "        "
                                + handleParamName (params[i])
                                + " = "
                                + (isOut (params[i]) || params[i].isNullable () ? "new " + getPrimitiveTypeName (params[i]) : "")
                                + "(((const SOAP_Primitive&)(*params)["
                                + i
                                + "].getValue())."
                                + getPrimitiveTypeName (params[i])
                                + "Value());");

                    } else { // else - if it is a reference
                        if (params[i].getKind () == QualifiedValue.KND_IREF) { // if it is an interface reference
                            // get the value of the interface reference locally
                            outcpp.println ("        " + handleParamName (params[i]) + " = SOAP_ReferencedInterface::interrefFromSoap((*params)[" + i + "]);");

                        } else { // if it is not an interface reference, i.e. struct reference
                            // first, try to get it from the *user data field on the original value
                            // this also checks whether it is null and thus requires explicit assignment rather
                            // than getting the value out of the referenced location
                            outcpp.println ("        _tmp" + i + " = ((" + handleValueType (params[i], GENERAL_INTERREF_C_TYPE) + (params[i].isNullable () || isOut (params[i]) ? "*" : "") + "*)(*params)[" + i + "].getUserData());");
                            // if such get doesn't success - it is new reference - we got it trough the marshalling
                            outcpp.println ("        if (_tmp" + i + " == 0) {");
                            // register the new reference into the
                            outcpp.println ("            (*params)[" + i + "].setUserData(&" + handleParamName (params[i]) + ");");
                            // value in the received message
                            outcpp.println ("            " + handleParamName (params[i]) + " = " + (isOut (params[i]) || params[i].isNullable () ? "new " : "") + handleValueType (params[i], GENERAL_INTERREF_C_TYPE) + "((*params)[" + i + "]);");
                            outcpp.println ("        } else");
                            // else - if it is the struct ref, copy it locally
                            outcpp.println ("            " + handleParamName (params[i]) + " = *_tmp" + i + ";");

                        }
                    }
                }
            }
            outcpp.println ("    } catch (SOAP_Exception &e) {");
            outcpp.println ("        throw SOAP_AdaptorException(e.getMessage());");
            outcpp.println ("    } catch (...) {");
            outcpp.println ("        throw SOAP_AdaptorException(\"Unexpected exception caught during demarshalling!\");");
            outcpp.println ("    }");
            outcpp.println ("    delete params; params = 0;");
        }

        /* Invoke the Impl Class */
        outcpp.println ();
        outcpp.println ("    // the real invocation");
        outcpp.println ("    try {");
        outcpp.println ("        " + portName + " *instance = (" + portName + "*)getInstance(soapAction);");
        outcpp.println ("        if (instance == 0) instance = defaultInstance;");
        outcpp.println ();

        if (!retvalType.equals ("void")) // with return value
            outcpp.print ("        result = instance->" + method.getName () + "(");
        else
            outcpp.print ("        instance->" + method.getName () + "(");

        for (int i = 0; i < params.length; i++) {
            outcpp.print (handleParamName (params[i]));
            if (i < params.length - 1)
                outcpp.print (", ");
        }
        outcpp.println (");");
        outcpp.println ("    } catch (SOAP_Exception &e) {");
        outcpp.println ("        throw SOAP_AdaptorException(e.getMessage());");
        outcpp.println ("    } catch (...) {");
        outcpp.println ("        throw SOAP_AdaptorException(\"Unexpected exception caught during invocation!\");");
        outcpp.println ("    }");
        outcpp.println ();

        /* Create and marshall the response */
        outcpp.println ("    DOMString response;");
        if (!method.isOneway ()) {
            // setResponse switches the SCL Method to its response shape. getParams then yields the
            // response parameters, whose indices address the response array.
            method.setResponse ();
            params = method.getParams ();
            // The request SOAP_Method is discarded and a new one is built from the same
            // methodInfo, then switched to response mode for marshalling the reply.
            outcpp.println ("    delete method; method = new SOAP_Method(methodInfo);");
            outcpp.println ("    method->setResponse();");
            outcpp.println ();

            outcpp.println ("    // this is for making sure we're marshalling every object only one");
            outcpp.println ("    VoidToSOAPValueHashMap ref;");

            /* find the first "out" or "inout" parameter */
            int i;
            // A response parameter array is created only when some parameter is out or inout. The
            // marshalling loop then continues from that first index.
            for (i = 0; i < params.length; i++) {
                if (params[i].getDirection () == QualifiedValue.DIR_OUT ||
                    params[i].getDirection () == QualifiedValue.DIR_BOTH)
                    break;
            }
            if (i < params.length) {
                outcpp.println ();
                outcpp.println ("    // marshalling the parameters");
                outcpp.println ("    params = new SOAP_QualifiedValueArray(method->getParams());");
                outcpp.println ();

                // marshalling the parameters
                outcpp.println ("    try {");
                for (; i < params.length; i++) {
                    if (params[i].getDirection () == QualifiedValue.DIR_OUT ||
                        params[i].getDirection () == QualifiedValue.DIR_BOTH) {
                        if (isPrimitive (params[i])) { // if it is primitive, then it is assigned simply
                            outcpp.println ("        (*params)[" + i + "].setValue(SOAP_Primitive(*" + handleParamName (params[i]) + "));");
                        } else { // else - if it is a reference
                            if (params[i].getKind () == QualifiedValue.KND_IREF) { // if it is an interface reference
                                // get the value of the interface reference locally
                                outcpp.println ("        interrefToSoap(" + handleParamName (params[i]) + ", (*params)[" + i + "], this);");
                            } else { // if it is not an interface reference, i.e. struct reference
                                // marshall that structure to the soap - let it decide whether it is null
                                outcpp.println ("        " + handleParamName (params[i]) + "->toSoap((*params)[" + i + "], ref);");
                            }
                        }
                    }
                }
                outcpp.println ("    } catch (SOAP_Exception &e) {");
                outcpp.println ("        throw SOAP_AdaptorException(e.getMessage());");
                outcpp.println ("    } catch (...) {");
                outcpp.println ("        throw SOAP_AdaptorException(\"Unexpected exception caught during marshalling!\");");
                outcpp.println ("    }");
                outcpp.println ("    delete params; params = 0;");
            }
            if (!retvalType.equals ("void")) {
                outcpp.println ();
                /* Put the return value into the response */
                outcpp.println ("    // marshalling the return value");
                outcpp.println ("    SOAP_QualifiedValue retval = method->getReturnValue();");
                outcpp.println ();
                outcpp.println ("    try {");
                if (isPrimitive (retval)) { // if it is a primitive one
                    if (retval.isNullable ()) { // if it is nullable
                        outcpp.println ("        if (result != 0)");
                        outcpp.println ("            retval.setValue(SOAP_Primitive(*result));");
                        outcpp.println ("        else");
                        outcpp.println ("            retval.setValue(SOAP_Value());");
                    } else {
                        outcpp.println ("        retval.setValue(SOAP_Primitive(result));");
                    }
                } else {
                    if (retval.getKind () == QualifiedValue.KND_IREF)
                        outcpp.println ("        SOAP_ReferencedInterface::interrefToSoap(result, retval, this);");
                    else {
                        if (retval.isNullable ()) {
                            outcpp.println ("        if (result != 0)");
                            outcpp.println ("            result->toSoap(retval, ref);");
                            outcpp.println ("        else");
                            outcpp.println ("            retval.setValue(0);");
                        } else {
                            outcpp.println ("        result.toSoap(retval, ref);");
                        }
                    }
                }
                outcpp.println ("    } catch (SOAP_Exception &e) {");
                outcpp.println ("        throw SOAP_AdaptorException(e.getMessage());");
                outcpp.println ("    } catch (...) {");
                outcpp.println ("        throw SOAP_AdaptorException(\"Unexpected exception caught during marshalling retval!\");");
                outcpp.println ("    }");
            }
            // delete the values that have been allocated for the marshalling
            outcpp.println ();
            // Every SOAP_Struct allocated by the generated toSoap methods is held only in ref, and
            // this loop releases them. It runs after both the parameters and the return value are
            // marshalled, because both passes fill the same map.
            outcpp.println ("    for (VoidToSOAPValueHashMap::iterator it = ref.begin(); it!=ref.end(); it++)");
            outcpp.println ("        delete it->second;");
            outcpp.println ();
            outcpp.println ("    ostrstream os;");
            outcpp.println ("    method->toStream(os);");
            outcpp.println ("    char *tmp = os.str();");
            outcpp.println ("    response = tmp;");
            outcpp.println ("    delete tmp; tmp = 0;");
        }

        // delete the method itself, as it has been copied and as after marshalling we won't need it
        outcpp.println ("    delete method; method = 0;");
        outcpp.println ();
        // define the output set holder
        outcpp.println ("    AddrSet victims;");
        // now delete the actual parameters list
        for (int i = 0; i < paramsToDelete.length; i++) {
            if (!isPrimitive (paramsToDelete[i])) { // if it isn't a primitive type
                // Non-nullable, non-out struct parameters are declared as plain locals and are
                // destroyed on return. Only values held through pointers are queued.
                if ((paramsToDelete[i].getKind () != QualifiedValue.KND_IREF)
                    && !(isOut (paramsToDelete[i]) || paramsToDelete[i].isNullable ())) { // if it is struct not nullable and not "out"
                    // values that are not held in pointers are destroyed automatically when they go out of scope
                } else { // it is a kind of a builtin type in the sense of C++ - it is a reference
                    // Interface references are queued only when getKind reports Stub.
                    // Implementation objects, which the generated Impl classes report, stay alive.
                    if (paramsToDelete[i].getKind () != QualifiedValue.KND_IREF) {
                        outcpp.println ("    if (" + handleParamName (paramsToDelete[i]) + " != 0 &&");
                        outcpp.println ("        victims.insert(" + handleParamName (paramsToDelete[i]) + ").second)");
                        outcpp.println ("        " + handleParamName (paramsToDelete[i]) + "->putMembersInSet(victims);");
                    } else {
                        outcpp.println ("    if (" + handleParamName (paramsToDelete[i]) + " != 0 &&");
                        outcpp.println ("        " + handleParamName (paramsToDelete[i]) + "->getKind() == SOAP_ReferencedInterface::Stub)");
                        outcpp.println ("        victims.insert(" + handleParamName (paramsToDelete[i]) + ");");
                    }
                }
            }
        }
        // possibly delete the return value
        if (!method.isOneway () && !retvalType.equals ("void") && !isPrimitive(retval)) {
            if (retval.getKind () == QualifiedValue.KND_IREF || retval.isNullable ()) {
                // delete the return reference
                if (retval.getKind () != QualifiedValue.KND_IREF) {
                    outcpp.println ("    if (result != 0 &&");
                    outcpp.println ("        victims.insert(result).second)");
                    outcpp.println ("        result->putMembersInSet(victims);");
                } else {
                    outcpp.println ("    if (result != 0 &&");
                    outcpp.println ("        result->getKind() == result->Stub)");
                    outcpp.println ("        victims.insert(result);");
                }
            }
        }
        outcpp.println ();
        outcpp.println ("    for (AddrSet::iterator it2 = victims.begin(); it2 != victims.end(); it2++)");
        outcpp.println ("        delete *it2;");
        outcpp.println ("    return response;");
    }

    private void printImplClass (String port, String classname, String structuresHeader) throws CompilationException {
        /* Open the output files */
        PrintStream outh = openFilePrintStream (classname + ".h");
        PrintStream outcpp = openFilePrintStream (classname + ".cpp");
        /* Print file heading */
        printFileHeading (outh);
        printFileHeading (outcpp);
        // print the header guard for the header file
        outh.println ();
        outh.println ("#ifndef " + classname.toUpperCase ().replace ('.', '_') + "_HEADER_GUARD_");
        outh.println ("#define " + classname.toUpperCase ().replace ('.', '_') + "_HEADER_GUARD_");
        outh.println ();
        // print the includes
        outh.println ("#include \"" + structuresHeader + "\"");
        outh.println ("#include <soap/SOAP_ReferencedInterface.h>");
        // print the include for the cpp file
        outcpp.println ();
        outcpp.println ("#include \"" + classname + ".h\"");
        /* Process port desc. */
        outh.println ();
        outh.println ("/**");
        outh.println (" *  Implementation skeleton for the SCL Port " + port);
        outh.println (" */");
        outh.println ("class " + classname + " : public SOAP_ReferencedInterface {");
        outh.println ("    public:");
        outh.println ("    " + classname + "();");
        outh.println ("    virtual ~" + classname + "();");
        outh.println ();
        // Reporting Implementation is what keeps these objects out of the adaptor's deletion pass,
        // which deletes only stubs.
        outh.println ("    Kind getKind() const { return Implementation; };");
        String interfaceID = "\"" + scl.getInterfaceID (port) + "\"";
        outh.println ("    DOMString getID() const { return " + interfaceID + "; };");
        // print the constructor - do nothing
        outcpp.println ();
        outcpp.println (classname + "::" + classname + "() {;");
        outcpp.println ("    // put the construction code here - this can be left empty");
        outcpp.println ("}");
        // print the destructor - do nothing
        outcpp.println (classname + "::~" + classname + "() {;");
        outcpp.println ("    // put the destruction code here - this can be left empty");
        outcpp.println ("}");

        // print the note
        outh.println ();
        outh.println ("    /**");
        outh.println ("     * WARNING: When this object knows it is not ");
        outh.println ("     * going to be used any more it should call");
        outh.println ("     * unregisterer->unregister(this);");
        outh.println ("     */");
        /* Print methods */
        String[] methods = scl.getPortMethods (port);
        for (int j = 0; j < methods.length; j++) {
            String methodString = methods[j];
            String methodName = methodString.substring (0, methodString.indexOf (":"));
            String soapAction = methodString.substring (methodString.indexOf (":") + 1);
            Method method = scl.getMethod (port, methodName, soapAction);
            outh.println ();
            outh.println ("    /**");
            outh.println ("     *  Method " + methodName + " (with SOAPAction: >" + soapAction + "<)");
            outh.println ("     */");
            /* Get the params and return value */
            QualifiedValue[] params = method.getParams ();
            QualifiedValue retval = method.getReturnValue ();
            String retvalType = getPrimitiveTypeName (retval); // is it a primitive type?
            if (retvalType == null) // no, it isn't
                retvalType = handleValueType (retval, GENERAL_INTERREF_C_TYPE);
            if (!retvalType.equals ("void") && (retval.isNullable () && retval.getKind () != QualifiedValue.KND_IREF))
                retvalType += "*";
            /* Declare the params */
            String parameters = "";
            for (int i = 0; i < params.length; i++) {
                String typeName = getPrimitiveTypeName (params[i]);
                if (typeName == null) // no, it isn't
                    typeName = handleValueType (params[i], GENERAL_INTERREF_C_TYPE);
                // In the generated signature, non-nullable primitives pass by value and
                // non-nullable structs by reference. Out or nullable values pass by pointer.
                // Interface references already have a pointer type and get no separator, for
                // example "SOAP_ReferencedInterface*_peer".
                String ampersand = (isPrimitive (params[i]) && !(isOut (params[i]) || params[i].isNullable ())) ? " " : "& ";
                parameters += typeName;
                if (params[i].getKind () != QualifiedValue.KND_IREF) // interface references get no separator
                    parameters += (isOut (params[i]) || params[i].isNullable ()) ? "* " : ampersand;
                parameters += handleParamName (params[i]);
                if (i < (params.length - 1))
                    parameters += ", ";
            }
            outh.println ("    " + retvalType + " " + methodName + " (" + parameters + ");");
            outcpp.println ();
            outcpp.println (retvalType + " " + classname + "::" + methodName + " (" + parameters + ") {");
            outcpp.println ("    // put the implementation here");
            outcpp.println ("}");
        }
        outh.println ();
        outh.println ("};");
        outh.println ("#endif");
        // we're done for this port
        outh.close ();
        outcpp.close ();
    }

    private void printPortClass (PrintStream outh, PrintStream outcpp, String port, String classname) throws CompilationException {
        /* Process port desc. */
        printPortClassBeginning (outh, port, classname);
        /* Print methods */
        String[] methods = scl.getPortMethods (port);
        for (int j = 0; j < methods.length; j++) {
            printMethod (outh, outcpp, port, methods[j], classname);
        }
        printPortClassEnding (outh, port, classname);
    }

    private void printPortClassBeginning (PrintStream out, String portName, String className) {
        out.println ();
        out.println ("/**");
        out.println (" *  Stub for the SCL Port " + portName);
        out.println (" *  @see SCL_Stub");
        out.println (" */");
        out.println ("class " + className + " : public SCL_Stub {");
        out.println ("    public:");
        out.println ();
        String interfaceID = "\"" + scl.getInterfaceID (portName) + "\"";
        // let the stub to return an identifier fo the interface it represents
        out.println ("    /**");
        out.println ("     * @return an ID of the interface that this stub communicates with.");
        out.println ("     */");
        out.println ("    DOMString getID () const {");
        out.println ("        return " + interfaceID + ";");
        out.println ("    }");
        out.println ();
        // the method for getting instances
        out.println ("    /**");
        out.println ("     * @return a new instance of this class.");
        out.println ("     */");
        out.println ("    SCL_Stub *getInstance (DOMString address, DOMString action) const {");
        out.println ("        SCL_Stub *retval = new " + className + "();");
        out.println ("        retval->setAddress(address);");
        out.println ("        retval->setSOAPAction(action);");
        out.println ("        return retval;");
        out.println ("    }");
    }

    private void printPortClassEnding (PrintStream out, String portName, String className) {
        out.println ();
        out.println ("};");
        out.println ();
        out.println ("// This registers the stub above with the stub registry");
        out.println ("// so that it can be returned as an interface reference.");
        // The static initializer registers one prototype stub under the interface ID. Calling
        // getInstance on it yields a new stub bound to the given address and action.
        out.println ("static SCL_Stub_Initializer _register_" + className + "(\"" + scl.getInterfaceID (portName) + "\", new " + className + "());");
    }

    /**
     * Opens the file
     * @param fileName name of the file to open
     * @return instance of file output stream on success
     * @throws CompilationException if such file cannot be created
     */
    private PrintStream openFilePrintStream (String fileName) throws CompilationException {
        PrintStream out = null;
        try {
            File file = new File (fileName);
            if (file.exists ()) {
                // The exception thrown here is caught by the handler below and rewrapped, so its
                // message reads "File creation problem for X: File X already exists!". Without
                // safe, an existing file is overwritten, with a warning only in verbose mode.
                if (safe)
                    throw new CompilationException ("File " + fileName + " already exists!");
                else if (verbose)
                    System.err.println ("Warning: file " + fileName + " already exists!");
            }
            if (verbose)
                System.out.println ("Creating file " + fileName);
            FileOutputStream os = new FileOutputStream (fileName);
            out = new PrintStream (os);
        } catch (Exception e) {
            throw new CompilationException ("File creation problem for " + fileName + ": " + e.getMessage ());
        }
        return out;
    }

    private void printFileHeading (PrintStream out) {
        /* Print file heading */
        out.println ("/* Generated by SCL Compiler */");
        out.println ("/* from file " + sclPath + " */");
    }

    /**
     * Generates code for the given method and prints it to the stub files
     * @param outh the stream for the header file
     * @param outcpp the stream for the cpp file
     * @param portName name of the port the method belongs to
     * @param methodString method to be printed
     * @param classname name of the stub class (for the port)
     * @throws CompilationException
     */
    private void printMethod (PrintStream outh, PrintStream outcpp, String portName, String methodString, String classname) throws CompilationException {
        String methodName = methodString.substring (0, methodString.indexOf (":"));
        String soapAction = methodString.substring (methodString.indexOf (":") + 1);
        Method method = scl.getMethod (portName, methodName, soapAction);
        String extendedMethodName;
        // count the extended name - Java overloaded method name
        if (methodNames.containsKey (methodName)) {
            int nameCount = ((Integer)methodNames.get (methodName)).intValue ();
            extendedMethodName = methodName + "_" + (nameCount++);
            methodNames.put (methodName, new Integer (nameCount));
        } else {
            extendedMethodName = methodName;
            methodNames.put (methodName, new Integer (1));
        }
        outh.println ();
        outh.println ();
        outh.println ("    /**");
        outh.println ("     *  Available addresses for the following method.");
        outh.println ("     *  @see SCL_Stub");
        outh.println ("     */");
        String addressesName = "_addresses_" + extendedMethodName;
        // print the method's addresses
        outcpp.println ();
        outh.println ("    static DOMString " + addressesName + "[];");
        outcpp.println ("DOMString " + classname + "::" + addressesName + "[] = ");
        outcpp.println ("    " + CompilerUtils.serializeStringArray (method.getAddresses ()) + ";");
        outh.println ("    static int " + addressesName + "_length;");
        outcpp.println ("int " + classname + "::" + addressesName + "_length = " + method.getAddresses ().length + ";");
        outh.println ("    /**");
        outh.println ("     *  Method " + methodName + " (with SOAPAction: >" + soapAction + "<)");
        outh.println ("     *  @see SCL_Stub");
        outh.println ("     */");
        /* Get the params and return value */
        QualifiedValue[] params = method.getParams ();
        QualifiedValue retval = method.getReturnValue ();
        String retvalType = getPrimitiveTypeName (retval); // is it a primitive type?
        if (retvalType == null) // no, it isn't
            retvalType = handleValueType (retval);
        if (!retvalType.equals ("void") && (retval.isNullable () && retval.getKind () != QualifiedValue.KND_IREF))
            retvalType += "*";
        /* Declare the params */
        String parameters = "";
        for (int i = 0; i < params.length; i++) {
            String typeName = getPrimitiveTypeName (params[i]);
            if (typeName == null) // no, it isn't
                typeName = handleValueType (params[i]);
            String ampersand = (isPrimitive (params[i]) && !(isOut (params[i]) || params[i].isNullable ())) ? " " : "& ";
            parameters += typeName;
            if (params[i].getKind () != QualifiedValue.KND_IREF) // interface references get no separator
                parameters += (isOut (params[i]) || params[i].isNullable ()) ? "* " : ampersand;
            parameters += handleParamName (params[i]);
            if (i < (params.length - 1))
                parameters += ", ";
        }
        outh.println ("    " + retvalType + " " + methodName + " (" + parameters + ");");
        outcpp.println ();
        outcpp.println (retvalType + " " + classname + "::" + methodName + " (" + parameters + ") {");
        // create the methodinfo
        outcpp.println ();
        printMethodInfoAddresses (outcpp, method);
        // the methodinfo
        outcpp.println ();
        outcpp.println ("    SOAP_Method method(" + CompilerUtils.serializeC (method, "            ") + ");");
        /* Marshall the parameters */
        if (params.length > 0) {
            outcpp.println ();
            outcpp.println ("    // marshalling the parameters");
            outcpp.println ("    VoidToSOAPValueHashMap ref;");
            outcpp.println ("    SOAP_QualifiedValueArray *params = new SOAP_QualifiedValueArray(method.getParams());");
            outcpp.println ();
            outcpp.println ("    try {");
            for (int i = 0; i < params.length; i++) {
                if (params[i].getDirection () == QualifiedValue.DIR_IN ||
                    params[i].getDirection () == QualifiedValue.DIR_BOTH) { // only if it is an "in" or "inout" parameter
                    if (isPrimitive (params[i])) { // if it is primitive, then it is assigned simply
                        // Out or nullable primitives arrive as pointers and are dereferenced for
                        // marshalling; a null one is sent as a null value.
                        boolean pointer = isOut (params[i]) || params[i].isNullable ();
                        if (pointer)
                            outcpp.println ("        if (" + handleParamName (params[i]) + " == 0)\n            (*params)[" + i + "].setValue(SOAP_Value());\n        else");
                        outcpp.println ((pointer ? "            " : "        ") + "(*params)[" + i + "].setValue(SOAP_Primitive(" + (pointer ? "*" : "") + handleParamName (params[i]) + "));");
                    } else { // else - if it is a reference
                        if (params[i].getKind () == QualifiedValue.KND_IREF) { // if it is an interface reference
                            // get the value of the interface reference locally
                            outcpp.println ("        interrefToSoap(" + handleParamName (params[i]) + ", (*params)[" + i + "]);");
                        } else { // if it is not an interface reference, i.e. struct reference
                            // marshall that structure to the soap - let it decide whether it is null
                            if (!params[i].isNullable () && !isOut (params[i])) // - if it is struct value type
                                outcpp.println ("        " + handleParamName (params[i]) + ".toSoap((*params)[" + i + "], ref);");
                            else // else - if it is reference
                                outcpp.println ("        " + handleParamName (params[i]) + "->toSoap((*params)[" + i + "], ref);");
                        }
                    }
                }
            }
            outcpp.println ("    } catch (...) {");
            outcpp.println ("        throw SCL_StubException(\"Unexpected exception caught!\");");
            outcpp.println ("    }");
            outcpp.println ("    delete params; params = 0;");
            // the SOAP_Structs made by toSoap are held only in ref, as in the adaptor
            outcpp.println ("    for (VoidToSOAPValueHashMap::iterator it = ref.begin(); it!=ref.end(); it++)");
            outcpp.println ("        delete it->second;");
        }
        /* Send & receive the message */
        outcpp.println ();
        outcpp.println ("    // the real http sending and receiving");
        outcpp.println ("    try {");

        // addrCount starts at -1. If the stub has its own address, the first failover step
        // (++addrCount) lands on built-in address 0. Without one, addrCount is raised to 0 here
        // and built-in address 0 is tried first, so the first retry moves to 1. Example with three
        // built-in addresses and no stub address: 0, 1 and 2 are tried, then "All addresses
        // failed." is thrown.
        outcpp.println ("        int addrCount = -1;");
        outcpp.println ("        DOMString firstAddr = _stub_address;");
        outcpp.println ("        if (_stub_address == 0) {");
        outcpp.println ("            addrCount++;");
        outcpp.println ("            if (!useBuiltinAddresses || ");
        outcpp.println ("                (sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0])) < 1)");
        outcpp.println ("                throw SCL_StubNoAddressException(\"No address to connect to.\");");
        outcpp.println ("            firstAddr = methodInfoAddresses[0];");
        outcpp.println ("        }");
        outcpp.println ("        HTTP_SOAPClientHelper server(firstAddr);");
        outcpp.println ("        ostrstream os;");
        outcpp.println ("        method.toStream(os);");
        outcpp.println ("        char *tmp = os.str();");
        outcpp.println ("        DOMString request = tmp;");
        outcpp.println ("        delete tmp; tmp = 0;");
        outcpp.println ("        DOMString result;");
        outcpp.println ();

        // send & try the other addresses on server errors
        outcpp.println ("        bool good;");
        outcpp.println ("        DOMString exceptionMessage = \"\";");
        outcpp.println ("        do {");
        outcpp.println ("            good = true;");
        outcpp.println ("            try {");
        // A SOAPAction set on the stub instance takes precedence over the one declared in the SCL.
        // The SCL action is emitted as a quoted C++ string literal.
        outcpp.println ("                result = server.send(request, (_stub_soapAction != 0 ? _stub_soapAction : " + CompilerUtils.quoteString (soapAction) + "));");
        // Only an HTTP server error moves on to the next address, and only when
        // useBuiltinAddresses is set. Any other exception leaves the loop at once and is
        // translated by the outer catch clauses.
        outcpp.println ("            } catch (HTTP_SOAPServerErrorException &e) {");
        outcpp.println ("                good = false;");
        outcpp.println ("                if (useBuiltinAddresses && ");
        outcpp.println ("                    (unsigned(++addrCount))<(sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0]))) ");
        outcpp.println ("                    server.setAddress(methodInfoAddressesArray[addrCount]);");
        outcpp.println ("                else");
        outcpp.println ("                    throw SCL_StubNoAddressException(\"All addresses failed.\");");
        outcpp.println ("            }");
        outcpp.println ("        } while (!good);");
        outcpp.println ();
        if (!method.isOneway ()) {
            outcpp.println ("        method.setResponse();");
            outcpp.println ("        method.parseResponse(result);");
            outcpp.println ("    } catch (SAXException &e) {");
            outcpp.println ("        throw SCL_StubException(DOMString(\"Parsing the response: \") + e.getMessage());");
            outcpp.println ("    } catch (SOAP_DemarshallException &e) {");
            outcpp.println ("        throw SCL_StubException(\"Demarshalling the response: \" + e.getMessage());");
        }
        outcpp.println ("    } catch (SOAP_NoValueException &e) {");
        outcpp.println ("        throw SCL_StubException(\"Internal No Value Exception: \" + e.getMessage());");
        outcpp.println ("    } catch (MalformedURLException &e) {");
        outcpp.println ("        throw SCL_StubException(DOMString(\"Malformed URL: \") + e.getMessage());");
        outcpp.println ("    } catch (...) {");
        outcpp.println ("        throw SCL_StubException(\"Unexpected exception caught!\");");
        outcpp.println ("    }");
        outcpp.println ();

        /* Demarshall the response */
        if (!method.isOneway ()) {
            // change the params so that they respect the response's ones
            method.setResponse ();
            params = method.getParams ();
            // print out the output-part of the method

            outcpp.println ();
            outcpp.println ("    // handling faults");
            outcpp.println ("    if (method.isFault()) {");
            outcpp.println ("        SOAP_Message fault = method.getFault();");
            outcpp.println ("        throw SCL_StubFaultException(fault);");
            outcpp.println ("    }");
            /* Demarshall the parameters, unless the only one is the return value (direction 3) */
            if (params.length > 0 && (params[0].getDirection () != QualifiedValue.DIR_RETURN || params.length > 1)) {
                outcpp.println ();
                outcpp.println ("    // demarshalling the parameters");
                outcpp.println ("    params = new SOAP_QualifiedValueArray(method.getParams());");
                outcpp.println ();

                outcpp.println ("    try {");
                for (int i = 0; i < params.length; i++) {
                    if (params[i].getDirection () == QualifiedValue.DIR_BOTH ||
                        params[i].getDirection () == QualifiedValue.DIR_OUT) { // only if it is an "out" or "inout" parameter
                        if (isPrimitive (params[i])) { // if it is primitive, then it is assigned simply
                            // Out primitives are written through the caller's pointer. The
                            // generated code dereferences it without a test.
                            outcpp.println ("        (*" + handleParamName (params[i]) + ") = ((const SOAP_Primitive&)(*params)[" + i + "].getValue())." + getPrimitiveTypeName (params[i]) + "Value();");

                        } else { // else - if it is a reference
                            if (params[i].getKind () == QualifiedValue.KND_IREF) { // if it is an interface reference
                                // get the value of the interface reference locally
                                outcpp.println ("        " + handleParamName (params[i]) + " = interrefFromSoap((*params)[" + i + "]);");

                            } else { // if it is not an interface reference, i.e. struct reference
                                // first, try to get it from the *user data field on the original value
                                // this also checks whether it is null and thus requires explicit assignment rather
                                // than getting the value out of the referenced location
                                outcpp.println ("        " + handleValueType (params[i]) + (isOut (params[i]) || params[i].isNullable () ? "*" : "") + " *_tmp" + i + " = ((" + handleValueType (params[i]) + (isOut (params[i]) || params[i].isNullable () ? "*" : "") + "*)(*params)[" + i + "].getUserData());");
                                // if such get doesn't success - it is new reference - we got it trough the marshalling
                                outcpp.println ("        if (_tmp" + i + " == 0) {");
                                // register the new reference into the
                                outcpp.println ("            (*params)[" + i + "].setUserData(&" + handleParamName (params[i]) + ");");
                                // value in the received message
                                outcpp.println ("            " + handleValueType (params[i]) + " temporary_" + i + " ((*params)[" + i + "]);");
                                // The decoded struct is built in a temporary and then copied into
                                // the object the caller's pointer refers to.
                                outcpp.println ("            (*" + handleParamName (params[i]) + ") = temporary_" + i + ";");
                                outcpp.println ("        } else");
                                // else - if it is the struct ref, copy it into the caller's object
                                outcpp.println ("            (*" + handleParamName (params[i]) + ") = *" + (isOut (params[i]) || params[i].isNullable () ? "*" : "") + "_tmp" + i + ";");

                            }
                        }
                    }
                }
                outcpp.println ("    } catch (...) {");
                outcpp.println ("        throw SCL_StubException(\"Unexpected exception caught!\");");
                outcpp.println ("    }");
                outcpp.println ("    delete params; params = 0;");
            }
            // return value

            if (!retvalType.equals ("void")) {
                outcpp.println ();
                // A nullable result starts at 0, so an absent value in the response reaches the
                // caller as 0.
                if (retval.isNullable ()) {
                    outcpp.println ("    " + retvalType + " result = 0;");
                } else {
                    outcpp.println ("    " + retvalType + " result;");
                }
                outcpp.println ();
                /* Get the return value */
                outcpp.println ("    // demarshalling the return value");
                outcpp.println ("    SOAP_QualifiedValue retval = method.getReturnValue();");
                outcpp.println ();
                outcpp.println ("    try {");
                if (isPrimitive (retval)) { // if it is a primitive value
                    if (retval.isNullable ()) { // if it is nullable
                        outcpp.println ("        if (retval.getValue() != 0)");
                        outcpp.println ("            result = new " + getPrimitiveTypeName (retval) + "(((const SOAP_Primitive&)retval.getValue())." + getPrimitiveTypeName (retval) + "Value());");
                    } else { // i.e. if it is ! nullable
                        outcpp.println ("        result = ((const SOAP_Primitive&)retval.getValue())." + getPrimitiveTypeName (retval) + "Value();");
                    }
                } else { // else - if it is not a primitive value

                    if (retval.getKind () == QualifiedValue.KND_IREF) { // if it is an interface reference

                        outcpp.println ("        result = interrefFromSoap(retval);");

                    } else { // if it is not an interface reference, i.e. struct reference

                        if (retval.isNullable ()) { // if it is nullable
                            // first, try to get it from the *user data field on the original value
                            outcpp.println ("        " + retvalType + " *_tmp = ((" + retvalType + "*)retval.getUserData());");
                            // if such get doesn't success - it is new reference - we got it trough the marshalling
                            outcpp.println ("        if (_tmp == 0) {");
                            outcpp.println ("            if (retval.getValue() != 0) {");
                            // register the new reference into the
                            outcpp.println ("                retval.setUserData(&result);");
                            // value in the received message
                            outcpp.println ("                result = new " + handleValueType (retval) + "(retval);");
                            outcpp.println ("            }");
                            outcpp.println ("        } else ");
                            // else - if it is the struct ref, copy it locally
                            outcpp.println ("            result = *_tmp;");

                        } else { // i.e. if it is ! nullable
                                 // first, try to get it from the *user data field on the original value
                            outcpp.println ("        " + retvalType + " *_tmp = ((" + retvalType + "*)retval.getUserData());");
                            // if such get doesn't success - it is new reference - we got it trough the marshalling
                            outcpp.println ("        if (_tmp == 0) {");
                            // register the new reference into the
                            outcpp.println ("            retval.setUserData(&result);");
                            // create the result
                            outcpp.println ("            result = (" + handleValueType (retval) + ")(retval);");
                            outcpp.println ("        } else ");
                            // else - if it is the struct ref, copy it locally
                            outcpp.println ("            result = *_tmp;");

                        }
                    }
                }
                outcpp.println ("    } catch (...) {");
                outcpp.println ("        throw SCL_StubException(\"Unexpected exception caught!\");");
                outcpp.println ("    }");
                outcpp.println ();
                outcpp.println ("    return result;");
            }
        }
        outcpp.println ("}");
    }

    /**
     * @return true if the given value maps to a primitive C++ type (DOMString included)
     */
    private boolean isPrimitive (QualifiedValue qv) {
        return (getPrimitiveTypeName (qv) != null);
    }

    /**
     * @return the C++ name of the primitive type of the given value or null if it is not primitive
     */
    private String getPrimitiveTypeName (QualifiedValue qv) {
        // This call changes state. For a structured value, handleValueType registers the type in
        // structures, interStructs and interStructNames. So isPrimitive and getPrimitiveTypeName
        // also record every struct they are asked about. This is how the types met while printing
        // ports end up in the Structs files.
        String typeName = handleValueType (qv);
        if (typeName.equals ("void"))
            return null;
        // Byte and Character both map to char. String maps to DOMString, which is treated as
        // primitive everywhere in this class.
        if (typeName.equals ("java.lang.Boolean"))
            return "bool";
        if (typeName.equals ("java.lang.Byte"))
            return "char";
        if (typeName.equals ("java.lang.Character"))
            return "char";
        if (typeName.equals ("java.lang.Double"))
            return "double";
        if (typeName.equals ("java.lang.Float"))
            return "float";
        if (typeName.equals ("java.lang.Integer"))
            return "int";
        if (typeName.equals ("java.lang.Long"))
            return "long";
        if (typeName.equals ("java.lang.Short"))
            return "short";
        if (typeName.equals ("java.lang.String"))
            return "DOMString";
        /* if it is not a primitive type, then return null */
        return null;
    }

    private String defaultValueString(String typeName) {
        if (typeName.equals ("bool") ||
            typeName.equals ("char") ||
            typeName.equals ("double") ||
            typeName.equals ("float") ||
            typeName.equals ("int") ||
            typeName.equals ("long") ||
            typeName.equals ("short"))
            return "0";
        return null;
    }

    /**
     * @return true if the direction of the given parameter is either Output (1) or InOut (2)
     */
    private boolean isOut (QualifiedValue qv) {
        // Only direction 1 (out) and 2 (inout) count. 0 (in) and the return value's 3 do not.
        return (qv.getDirection () == QualifiedValue.DIR_OUT ||
            qv.getDirection () == QualifiedValue.DIR_BOTH)
            ? true
            : false;
    }

    /**
     * typeCount is never reset. StructN numbering keeps rising across ports and across repeated
     * compile calls on one compiler, even though structures is cleared for every port.
     */
    private int typeCount = 0;
    /**
     * Prints the static vector of the method's addresses, shared by the implementation adaptor
     * and the stub.
     */
    private void printMethodInfoAddresses (PrintStream outcpp, Method method) {
        outcpp.println ("    static DOMString methodInfoAddressesArray[] = " + CompilerUtils.serializeStringArray(method.getAddresses()) + ";");
        outcpp.println ("    static DOMStringVector methodInfoAddresses;");
        outcpp.println ("    static int methodInfoAddressesInited = 0;");
        // The flag fills the static vector only on the first call. Without it, each invocation
        // would append the addresses again.
        outcpp.println ("    if (!methodInfoAddressesInited) {");
        outcpp.println ("        for (unsigned int i=0; i<(sizeof(methodInfoAddressesArray)/sizeof(methodInfoAddressesArray[0])); i++) {");
        outcpp.println ("            methodInfoAddresses.push_back(methodInfoAddressesArray[i]);");
        outcpp.println ("        };");
        outcpp.println ("        methodInfoAddressesInited = 1;");
        outcpp.println ("    };");
    }

    private String handleValueType (QualifiedValue val) {
        return handleValueType (val, INTERREF_C_TYPE);
    }
    private String handleValueType (QualifiedValue val, String irefType) {
        if (val == null)
            return "void";
        // An interface reference becomes irefType whatever its declared type. That is SCL_Stub* in
        // the stub files and SOAP_ReferencedInterface* in the adaptor, Impl and Structs files. A
        // null value maps to "void".
        String result = val.getInterfaceReferenceType ();
        if (result != null) {
            // print as an Interface Reference
            result = irefType;
        } else {
            // A non-null primitive class yields its Java name, for example java.lang.Integer,
            // which getPrimitiveTypeName then maps to int.
            Class valueClass = val.primitiveType (false);
            if (valueClass != null) {
                result = valueClass.getName (); // a primitive type
            } else {
                String typeName = val.getType ();
                String typeURI = val.getTypeURI ();
                String typeID = typeName + ":" + typeURI;
                // structures holds two kinds of key. "name:URI" maps a type to its chosen C++
                // name, and the bare type name marks that name as taken. A second type with the
                // same name but another URI gets a StructN name. For example, Point in two
                // namespaces gives the mapped name for the first and Struct0 for the second. A
                // null type name always takes the StructN branch.
                if (structures.containsKey (typeID)) {
                    // already in the map, we have a type already for it
                    result = (String)structures.get (typeID);
                } else {
                    if (typeName != null && !structures.containsKey (typeName)) {
                        // if the name is non-null and not used, let's use the name in it
                        result = mapper.mapName (typeName);
                    } else {
                        // else, call the type Struct$num
                        result = "Struct" + (typeCount++);
                    }
                    // make up the structure
                    structures.put (typeID, result); // register the typeID -> RealClassName mapping
                    structures.put (typeName, result); // register the used name's existence
                    interStructs.put (result, val); // mark this one as being used in the interface
                    if (!interStructNames.contains (result))
                        interStructNames.add (result); // keep the Structs order
                }
            }
        }
        return result;
    }

    /**
     * @return a Parameter name for the parameters
     *         used like in the SOAP_QualifiedValue name.
     */
    private String handleParamName (QualifiedValue param) {
        // Parameter names get a leading underscore; for example, count becomes _count. This keeps
        // them apart from the generated locals such as params, method, result and response.
        return "_" + param.getName ();
    }

    /**
     * @return a Member name for the struct values
     *         used like in the SOAP_QualifiedValue name, but mangled
     *         so that it would match for the C++ language.
     */
    private String handleMemberName (QualifiedValue param) {
        return mapper.mapName (param.getName ());
    }

    private void printInterStructs (String fileName) throws CompilationException {
        /* Open the output file */
        PrintStream out = openFilePrintStream (fileName + ".h");
        PrintStream outcpp = openFilePrintStream (fileName + ".cpp");
        /* Print file heading */
        printFileHeading (out);
        printFileHeading (outcpp);
        // print the header guard for the header file
        out.println ();
        out.println ("#ifndef " + fileName.toUpperCase ().replace ('.', '_') + "_HEADER_GUARD_");
        out.println ("#define " + fileName.toUpperCase ().replace ('.', '_') + "_HEADER_GUARD_");
        out.println ();
        // print the includes
        out.println ("#include <soap/SOAP_Constants.h>");
        out.println ("#include <soap/SOAP_QualifiedValue.h>");
        out.println ("#include <soap/SOAP_Struct.h>");
        out.println ("#include <soap/SOAP_Primitive.h>");
        out.println ("#include <soap/SCL_Stub.h>");
        out.println ("#include <dom/DOMString.hpp>");
        // print the include for the cpp file
        outcpp.println ();
        outcpp.println ("#include \"" + fileName + ".h\"");
        out.println ();
        // print them without a body
        for (int i = 0; i < interStructNames.size (); i++) {
            String name = (String)interStructNames.get (i);
            // Forward declarations let a struct body refer by pointer to a struct whose body comes
            // later in the header.
            out.println ("struct " + name + ";");
            printInterStruct (out, name, (QualifiedValue)interStructs.get (name), false);
        }
        // print it with a body
        for (int i = 0; i < interStructNames.size (); i++) {
            String name = (String)interStructNames.get (i);
            printInterStruct (out, name, (QualifiedValue)interStructs.get (name), true);
        }
        // print them with marshalling methods
        for (int i = 0; i < interStructNames.size (); i++) {
            String name = (String)interStructNames.get (i);
            printInterStructMarshFuncs (outcpp, name, (QualifiedValue)interStructs.get (name));
        }
        // print the header guard for the header file
        out.println ("#endif");
        /* Close the output file */
        out.close ();
        outcpp.close ();
    }

    private void printInterStruct (PrintStream out, String name, QualifiedValue qv, boolean print) throws CompilationException {
        Struct struct;
        try {
            struct = (Struct)qv.getValue ();
        } catch (NoValueException e) {
            // void struct - will be nullable in such case
            struct = (Struct)qv.createEmpty ();
        }
        if (print) {
            out.println ();
            out.println ("struct " + name + " : public SCL_HelperStruct {");
        }
        QualifiedValue[] members = struct.getMembers ();
        for (int i = 0; i < members.length; i++) {
            // print the types
            if (isPrimitive (members[i])) {
                String memType = getPrimitiveTypeName (members[i]);
                if (memType == null) // it isn't primitive
                    memType = handleValueType (members[i], GENERAL_INTERREF_C_TYPE);
                if (print)
                    out.println ("    " + memType + " " + handleMemberName (members[i]) + ";");
            } else {
                if (members[i].getKind () == QualifiedValue.KND_IREF) { // interface reference
                    String memType = handleValueType (members[i], GENERAL_INTERREF_C_TYPE);
                    if (print)
                        out.println ("    " + memType + " " + handleMemberName (members[i]) + ";");
                } else {
                    // else - make a pointer to that type as it allows nullables
                    if (print) {
                        // Struct members of struct type are always pointers, so they can be null
                        // and can name a type printed later. In the non-printing pass the call
                        // still registers the member's type.
                        out.println ("    " + handleValueType (members[i], GENERAL_INTERREF_C_TYPE) + "* " + handleMemberName (members[i]) + ";");
                    } else
                        handleValueType (members[i], GENERAL_INTERREF_C_TYPE); // mark this one as being used in the interface
                }
            }
        }
        if (print) {
            out.println ();
            out.println ("    void toSoap(SOAP_QualifiedValue qv, VoidToSOAPValueHashMap &ref);");
            out.println ("    " + name + "(SOAP_QualifiedValue qv);");
            out.println ("    void putMembersInSet(AddrSet&);");
            // call the null constructor as parameter members may be also StructuredDataTypes without the
            // default constructor that could accept any value then, so null is here used as it is allowed
            // also in the case of Primitive and Interface Reference fields
            out.println ();
            out.print ("    " + name + "()");
            members = struct.getMembers ();
            // The initializer-list colon is printed only when there are members, so an empty
            // struct gets "Name() {}".
            if (members.length > 0)
                out.println (" : ");
            for (int i = 0; i < members.length; i++) {
                out.print ("        " + handleMemberName (members[i]) + "(0)");
                if (i < members.length - 1)
                    out.println (", ");
            }
            out.println (" {}");
            out.println ("};");
        }
    }

    private void printInterStructMarshFuncs (PrintStream out, String name, QualifiedValue qv) throws CompilationException {
        Struct struct;
        try {
            struct = (Struct)qv.getValue ();
        } catch (NoValueException e) {
            // void struct - will be nullable in such case
            struct = (Struct)qv.createEmpty ();
        }
        out.println ();
        out.println ("void " + name + "::toSoap(SOAP_QualifiedValue qv, VoidToSOAPValueHashMap &ref) {");
        // The object goes into ref before its members are marshalled. A member that leads back to
        // this object finds the existing SOAP_Struct instead of recursing, so an object reached
        // several times is serialised once and shared.
        out.println ("    if (ref.find(this) == ref.end()) {");
        out.println ("        SOAP_Struct *structure = new SOAP_Struct((const SOAP_Struct&)qv.createEmpty());");
        out.println ("        ref[this] = structure;");
        QualifiedValue[] members = struct.getMembers ();
        for (int i = 0; i < members.length; i++) {
            // print the types
            if (isPrimitive (members[i])) { // isPrimitive
                out.println ("        structure->setMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ", SOAP_Primitive(" + handleMemberName (members[i]) + "));");
            } else if (members[i].getKind () == QualifiedValue.KND_IREF) { // isInterface
                out.println ("        interrefToSoap(" + handleMemberName (members[i]) + ", structure->getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + "));");
            } else { // isStruct
                // A null struct member is sent as a 0 value, not left out of the structure.
                out.println ("        if (" + handleMemberName (members[i]) + " != 0)");
                out.println ("            " + handleMemberName (members[i]) + "->toSoap(structure->getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + "), ref);");
                out.println ("        else");
                out.println ("            structure->setMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ", 0);");
            }
        }
        out.println ("        qv.setValue(*structure);");
        out.println ("    } else {");
        // Second and later visits to the same object reuse the SOAP_Struct built on the first
        // visit.
        out.println ("        qv.setValue(*ref[this]);");
        out.println ("    }");
        out.println ("}");
        out.println ();
        out.println (name + "::" + name + "(SOAP_QualifiedValue qv) {");
        // demarshall them
        out.println ("    SOAP_Struct structure = (const SOAP_Struct&)qv.getValue();");
        members = struct.getMembers ();
        for (int i = 0; i < members.length; i++) {
            // print the types
            if (isPrimitive (members[i])) { // isPrimitive
                out.println ("    " + handleMemberName (members[i]) + " = ((const SOAP_Primitive&)structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ").getValue())." + getPrimitiveTypeName (members[i]) + "Value();");
            } else if (members[i].getKind () == QualifiedValue.KND_IREF) { // isInterface
                out.println ("    " + handleMemberName (members[i]) + " = SOAP_ReferencedInterface::interrefFromSoap(structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + "));");
            } else { // isStruct
                out.println ("    " + handleValueType (members[i], GENERAL_INTERREF_C_TYPE) + "* *_tmp" + i + " = 0;");
                // A member whose value is absent stays 0. Otherwise user data is reused as for
                // parameters, so a SOAP value reached twice yields one object.
                out.println ("    if (structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ") != 0)");
                out.println ("        _tmp" + i + " = ((" + handleValueType (members[i], GENERAL_INTERREF_C_TYPE) + "**)structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ").getUserData());");
                out.println ("    if (_tmp" + i + " == 0) {");
                out.println ("        structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ").setUserData(&" + handleMemberName (members[i]) + ");");
                out.println ("        if (structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + ").getValue() != 0) {");
                out.println ("            " + handleMemberName (members[i]) + " = new " + handleValueType (members[i], GENERAL_INTERREF_C_TYPE) + "(structure.getMember(\"" + members[i].getName () + "\", " + (members[i].getNameURI () != null ? "\"" + members[i].getNameURI () + "\"" : "DOMString()") + "));");
                out.println ("        } else");
                out.println ("            " + handleMemberName (members[i]) + " = 0;");
                out.println ("    } else");
                out.println ("        " + handleMemberName (members[i]) + " = *_tmp" + i + ";");
            }
        }
        out.println ("}");


        out.println ();
        out.println ("void " + name + "::putMembersInSet(AddrSet &victims) {");
        for (int i = 0; i < members.length; i++) {
            if (!isPrimitive (members[i])) { // if it isn't primitive
                // Every struct member is queued for deletion: printInterStruct declares them all as
                // pointers, made with new when read. Interface-reference members are not followed.
                if (members[i].getKind () != QualifiedValue.KND_IREF) {
                    out.println ("    if (" + handleMemberName (members[i]) + " != 0 &&");
                    out.println ("        victims.insert(" + handleMemberName (members[i]) + ").second)");
                    out.println ("        " + handleMemberName (members[i]) + "->putMembersInSet(victims);");
                }
            }
        }
        out.println ("}");
    }

    private static void helpAndExit (int exitCode) {
        System.out.println ("Usage: SCLCompilerC [OPTIONS] sclFile [className]");
        System.out.println ("   sclFile   - the path to the SCL file to compile");
        System.out.println ("   className - the name of the resulting class and files");
        System.out.println ("               (this doesn't affect helper structure classes)");
        System.out.println ("Options:");
        System.out.println ("-h   or --help       - show this screen");
        System.out.println ("-p   or --port       - which port in this SCL file to compile");
        System.out.println ("-v   or --verbose    - be verbose");
        System.out.println ("-u   or --unsafe     - can overwrite existing files");
        System.out.println ("Anything other will be taken for a normal parameter.");
        System.out.println ();
        System.exit (exitCode);
    }

    public static void main (String[] args) {
        DebugSystem.configure ();
        boolean verbose = false;
        boolean safe = true;
        String sclUrl = null;
        String className = null;
        String portName = null;
        // Any failure, while reading the SCL or while writing files, prints a stack trace and
        // exits with -1.
        try {
            // process the input
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals ("-v") || args[i].equals ("--verbose")) {
                    verbose = true;
                } else if (args[i].equals ("-u") || args[i].equals ("--unsafe")) {
                    safe = false;
                } else if (args[i].equals ("-h") || args[i].equals ("--help")) {
                    helpAndExit (0);
                } else if (args[i].equals ("-p") || args[i].equals ("--port")) {
                    // the port name is the next argument
                    if (i + 1 < args.length)
                        portName = args[++i];
                } else {
                    // The first positional argument is the SCL path, the second the class name,
                    // and a third is rejected. A trailing -p with nothing after it is ignored.
                    if (sclUrl == null) {
                        sclUrl = args[i];
                    } else if (className == null) {
                        className = args[i];
                    } else {
                        System.out.println ("Too many arguments!");
                        helpAndExit (-1);
                    }
                }
            }
            if (sclUrl == null) {
                helpAndExit (-1);
            }
            SCLCompilerC compiler = new SCLCompilerC (sclUrl, verbose, safe);
            compiler.compile (portName, className);
        } catch (Exception e) {
            e.printStackTrace ();
            System.err.println ("Fault: " + e.getMessage ());
            System.exit (-1);
        }
    }
}
