package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Method {
    /**
     * Holds parameter values for one call, built from the method schema.
     */
    private static Category debug = Category.getInstance("SOAP2");
    private static DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    static {
	dbFactory.setNamespaceAware(true);
	dbFactory.setValidating(false);
    }
    private boolean response;
    private MethodInfo methodInfo;
    private CrunchedSchema schema;
    private SOAPMessage faultMsg = null;
    private QualifiedValue[] params;
    private JavaSerializationRepository sr;

    private String faultCode;
    private String faultString;
    private String faultActor;
    private Element faultDetail;
    /**
     * Constructs a method from the given name, port, addresses, SOAP action and schema.
     */
    public Method(String name, String port, String[] addrs, String action, CrunchedSchema crunchedSchema) throws Exception {
	this(new MethodInfo(name, port, addrs, action, crunchedSchema), null);
    }

    public Method(String name, String port, String[] addrs, String action, CrunchedSchema crunchedSchema, JavaSerializationRepository sr) throws Exception {
	this(new MethodInfo(name, port, addrs, action, crunchedSchema), sr);
    }

    Method(MethodInfo methodInfo, JavaSerializationRepository sr) {
	this.methodInfo = methodInfo;
	// Without a repository, a new one is used that knows only the base64 pair.
	if (sr == null) sr = new JavaSerializationRepository();
	this.sr = sr;
	schema = methodInfo.schema;
	response = false;
	Vector m = new Vector();
	for (Iterator it = schema.getParamsList().iterator(); it.hasNext();) {
	    CrunchedSchema.Member qvSchema = (CrunchedSchema.Member)it.next();
	    QualifiedValue q = new QualifiedValue(this, qvSchema, sr);
	    debug.debug("  parameter " + q);
	    m.add(q);
	}
	params = (QualifiedValue[])m.toArray(new QualifiedValue[0]);
	debug.debug("Internal schema done");
    }

    /**
     * <p>This method is used when we want to parse some message into existing
     * Method. Values from previous call are cleared.
     * Incoming message is compared with no more than internal schema.</p>
     * @param message SOAP request or response message to be parsed
     * @param response parse message as <code>response</code> or <code>request</code>. The request name must match the one specified in internal schema.
     * @see QualifiedValue#getValue()
     * @throws DemarshallException
     */
    public void parseMessage(SOAPMessage message, boolean response)
	throws DemarshallException
    {
	// Values and the fault of the previous parse are cleared first, even when the message turns
	// out to be a fault.
	this.response = response;
	faultMsg = null;
	faultCode = null;
	for (int i = 0; i < params.length; i++) {
	    params[i].clear();
	}
	// For a fault only the message is kept. The body is not read, and parameter getters return
	// null afterwards.
	if (message.isFault()) {
	    faultMsg = message;
	    return;
	}
	debug.debug("Parse " + (response ? "response" : "request") + " according to method schema");
	SOAPConstruct met = message.getBodyConstruct().getFirstConstruct();
	// Only the request element name is checked. A response element is accepted under any name.
	if (!response && !met.getName().equals(schema.reqName)) {
	    throw new DemarshallException("The first child of the SOAP:Body doesn't match the request name from the method schema");
	}
	// A request reads in and inout parameters. A response reads out, inout and return.
	for (int i = 0; i < params.length; i++) {
	    int dir = params[i].getDirection();
	    if (dir == QualifiedValue.DIR_BOTH
		|| (response
		    && (dir == QualifiedValue.DIR_OUT || dir == QualifiedValue.DIR_RETURN))
		|| (!response && dir == QualifiedValue.DIR_IN))
	    {
		debug.debug("  reading " + params[i]);
		SOAPConstruct sub;
		// The return value is always the first child of the response element, whatever its name.
		if (response && dir == QualifiedValue.DIR_RETURN) {
		    sub = met.getFirstConstruct();
		} else {
		    sub = met.getConstructByName(params[i].getName(), null);
		}
		params[i].read(sub);
	    }
	}
	debug.debug((response ? "Response" : "Request") + " reading done");
    }

    /**
     * Retrieves (even 'return' type) parameters from last parsed message.
     * @return parameters of the request or response, or null for a fault
     * @see Method#parseMessage(SOAPMessage, boolean)
     * @see QualifiedValue#getValue()
     */
    public QualifiedValue[] getParams() {
	// Out parameters are included for a request too, so they can be set before setResponse.
	if (isFault()) return null;
	Vector m = new Vector();
	for (int i = 0; i < params.length; i++) {
	    int dir = params[i].getDirection();
	    if (dir == QualifiedValue.DIR_BOTH
		|| dir == QualifiedValue.DIR_OUT
		|| (response && dir == QualifiedValue.DIR_RETURN)
		|| (!response && dir == QualifiedValue.DIR_IN))
	    {
		m.add(params[i]);
	    }
	}
	return (QualifiedValue[])m.toArray(new QualifiedValue[0]);
    }

    public QualifiedValue getReturnValue() {
	if (isFault()) return null;
	for (int i = 0; i < params.length; i++) {
	    if (params[i].getDirection() == QualifiedValue.DIR_RETURN) {
		return params[i];
	    }
	}
	return null;
    }

    public void setReturnValue(Object value) throws MemberNotFoundException, InvalidValueException {
	// In the fault state this silently does nothing.
	if (isFault()) return;
	QualifiedValue q = getReturnValue();
	if (q != null)
	    q.setValue(value);
	else
	    throw new MemberNotFoundException("There is no parameter marked as 'return'");
    }

    public QualifiedValue getParam(String name, String nsUri) throws MemberNotFoundException {
	if (isFault()) return null;
	for (int i = 0; i < params.length; i++) {
	    int dir = params[i].getDirection();
	    if (dir == QualifiedValue.DIR_BOTH
		|| dir == QualifiedValue.DIR_OUT
		|| (response && dir == QualifiedValue.DIR_RETURN)
		|| (!response && dir == QualifiedValue.DIR_IN)) {
		String nu = params[i].getNameURI();
		// Names must be equal, and namespaces both null or equal. A null namespace never matches a
		// non-null one.
		if (name.equals(params[i].getName()) && ((nu == null) && (nsUri == null) || (nu != null) && (nsUri != null) && nu.equals(nsUri))) {
		    return params[i];
		}
	    }
	}
	// Also thrown when the name exists but its direction is excluded, for example a return value
	// on a request.
	throw new MemberNotFoundException("Requested parameter '" + name + "':'" + nsUri + "' not found");
    }

    public void setParam(String name, String nsUri, Object value) throws MemberNotFoundException, InvalidValueException {
	if (isFault()) return;
	getParam(name, nsUri).setValue(value);
    }

    /**
     * Used by server, when a final value of a response is needed.
     * @see Method#getParams()
     */
    public void setResponse() {
	if (isFault()) return;
	response = true;
    }

    public boolean isOneway() {
	// A null or empty response name marks the method oneway.
	return (getResponseName() == null) || (getResponseName().length() == 0);
    }

    public String getRequestName() {
	return schema.reqName;
    }

    public String getRequestURI() {
	return schema.reqURI;
    }

    public String getResponseName() {
	return schema.respName;
    }

    public String getResponseURI() {
	return schema.respURI;
    }

    public String[] getAddresses() {
	return methodInfo.addresses;
    }

    /**
     * Get the name of a method.
     */
    public String getName() {
	return methodInfo.methodName;
    }

    public String getPortName() {
	return methodInfo.portName;
    }

    public String getSOAPAction() {
        return methodInfo.soapAction;
    }

    public String[] getRequestHeaders() {
        if (schema.reqHeaders == null) {
            return new String[0];
        }
        return (String[])schema.reqHeaders.toArray(new String[0]);
    }

    public String[] getResponseHeaders() {
        if (schema.respHeaders == null) {
            return new String[0];
        }
        return (String[])schema.respHeaders.toArray(new String[0]);
    }

    public CrunchedSchema getMethodSchema() {
	return schema;
    }

    /**
     * After you read in the request and execute it, you can write the response.
     * Builds a message from the current parameter values, or a fault message
     * if a fault was set. Returns null for the response of a oneway method.
     * @param defaultBody class used for the body of the created message
     * @see QualifiedValue#getValue()
     * @see Method#parseMessage(SOAPMessage, boolean)
     * @see Method#getParams()
     * @throws NoValueException Required QualifiedValue was not assigned
     * @throws MessageBuildException The message could not be built
     */
    public SOAPMessage getMessage(Class defaultBody) throws NoValueException, MessageBuildException {
        debug.debug("Storing method to message");
        // This check comes before the fault check, so a fault set on a oneway response still
        // yields null.
        if (response && isOneway()) {
            debug.debug("Oneway method, no message returned");
            return null;
        }
        // Only a fault set through setFault is written. A fault that was parsed from a message is
        // not.
        if (faultCode != null) {
            debug.debug("Contains fault, returning");
            return new SOAPMessage(faultCode, faultString, faultActor, faultDetail);
        }
        SOAPMessage message = new SOAPMessage(defaultBody);
        SOAPBodyConstruct body = message.getBodyConstruct();
        SOAPConstruct sub;
        if (response) {
            sub = body.createMethod(getResponseName(), getResponseURI());
        } else {
            sub = body.createMethod(getRequestName(), getRequestURI());
        }
        // Same direction filter as parseMessage.
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();
            if (dir == QualifiedValue.DIR_BOTH
                || (response
                    && (dir == QualifiedValue.DIR_OUT || dir == QualifiedValue.DIR_RETURN))
                || (!response && dir == QualifiedValue.DIR_IN))
            {
                params[i].store(sub);
            }
        }
        debug.debug("Method stored");
        return message;
    }

    /**
     * True after parsing a fault message or after setFault.
     */
    public boolean isFault() {
        return faultMsg != null || faultCode != null;
    }

    public SOAPMessage getFault() {
        return faultMsg;
    }

    public void setFault(String faultCode, String faultString, String faultActor, Element detail) {
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.faultActor = faultActor;
        this.faultDetail = detail;
    }

    public void setFault(String faultCode, String faultString, String faultActor, Throwable exc) {
	// Exact class lookup; without a match the generic fault serializer is used.
	JavaSerializer ser = sr.getExceptionSerializer(exc.getClass());
	debug.debug("got exception serializer " + ser);
	Element serializedExc;
	if(ser != null)
	{
	    Document doc;
	    try {
		DocumentBuilder db = dbFactory.newDocumentBuilder();
		doc = db.newDocument();
	    } catch (ParserConfigurationException e) {
		throw new RuntimeException("Cannot create Document " + e.getClass() + ": " + e.getMessage());
	    }
	    // The serializer gets a "detail" element that is not attached to any parent. A null result
	    // leaves the fault detail null.
	    Element el = doc.createElement("detail");
	    Node result;
	    try {
		result = ser.serialize(exc, el, null);
	    } catch (JavaSerializationException e) {
		throw new RuntimeException("Custom serialization of exception " + exc.getClass().getName() + " failed with " + e);
	    }
	    if (result != null && result.getNodeType() != Node.ELEMENT_NODE) {
		throw new RuntimeException("Custom serialization of exception " + exc.getClass().getName() + " must return an Element or null");
	    }
	    serializedExc = (Element)result;
	} else {
	    serializedExc = SOAPFaultExceptionSerializer.serialize(exc);
	}
	debug.debug("fault detail\n" + DOMWriter.toString(serializedExc));
	setFault(faultCode, faultString, faultActor, serializedExc);
    }

    public Throwable getFaultException() {
	if (!isFault()) return null;
	// A fault set through setFault has no message yet, only its detail.
	Element detail = (faultMsg != null) ? faultMsg.getFaultDetail() : faultDetail;
	if (detail == null) return null;
	Element child = DOM.getFirstChildElement(detail);
	if (child != null) {
	    String childNS = child.getNamespaceURI();
	    // The key is built in the repository's "namespace:localName" form. No namespace gives
	    // ":localName".
	    String qname = ((childNS == null) ? "" : childNS) + ":" + child.getLocalName();
	    JavaDeserializer deser = sr.getExceptionDeserializer(qname);
	    if (deser != null) {
		try {
		    Object retval = deser.deserialize(child, qname);
		    // A null result falls through to the stub exception.
		    if (retval != null) {
			if (retval instanceof Throwable) {
			    return (Throwable)retval;
			} else {
			    throw new RuntimeException("Custom deserialization of fault detail " + qname + " must return a Throwable");
			}
		    }
		} catch (JavaSerializationException e) {
		    throw new RuntimeException("Custom deserialization of fault detail with qname " + qname + " failed with " + e);
		}
	    }
	}
	// Used when the detail has no child element, no deserializer is registered, or the
	// deserializer returned null.
	return SOAPFaultExceptionSerializer.getStubException(detail);
    }
}
