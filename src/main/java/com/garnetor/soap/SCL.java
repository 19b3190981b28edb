/*
 * Reads an SCL contract into per-port lists of MethodInfo, each carrying a CrunchedSchema built
 * from the contract's messages and embedded schemas. The constructor first indexes messages,
 * top-level schema elements and complexTypes, and only then walks the ports, because crunch,
 * messageElement and type read those maps. Lookups by port and method then go through the ports
 * map. Types met while crunching one operation are cached in a map passed down through addMember
 * and type, so a type reached twice yields one CrunchedSchema.Type.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parser of SCL contracts (root <code>contract</code> in Constants.SCL_NAMESPACE_URI): messages,
 * ports with a binding of <code>requestResponse</code> operations, and an XML schema. An SCL
 * contract names no address or SOAPAction; both are empty, as in InternalParser.
 */
public class SCL extends Service {
	private static Category debug = Category.getInstance("SCL");
	/**
	 * Used as the namespace of members whose parent element has no targetNamespace, and as the
	 * first part of every interface ID.
	 */
	private String targetNamespace;
	private Map messages = new HashMap();   // name -> message element
	private Map elements = new HashMap();   // "ns:name" -> top-level schema element
	private Map complexTypes = new HashMap(); // "ns:name" -> top-level complexType
	private Map ports = new HashMap();      // port name -> List of MethodInfo, in document order

	public SCL(URL url, Document document, JavaSerializationRepository sr) throws ServiceParsingException {
		super(url, sr);
		Element root = document.getDocumentElement();
		// getAttribute gives the empty string when the attribute is absent, so targetNamespace is
		// never null.
		targetNamespace = root.getAttribute("targetNamespace");
		for (Element e = DOM.getFirstChildElement(root); e != null; e = DOM.getNextSiblingElement(e)) {
			if (DOM.isElement(e, "message", Constants.SCL_NAMESPACE_URI)) messages.put(e.getAttribute("name"), e);
			else if (isXSD(e, "schema")) {
				String tns = e.getAttribute("targetNamespace");
				for (Element d = DOM.getFirstChildElement(e); d != null; d = DOM.getNextSiblingElement(d)) {
					// The keys join namespace and name with ':', so schema "urn:calc" with element
					// "add" gives "urn:calc:add". A later definition with the same key replaces an
					// earlier one.
					if (isXSD(d, "element")) elements.put(tns + ":" + d.getAttribute("name"), d);
					else if (isXSD(d, "complexType")) complexTypes.put(tns + ":" + d.getAttribute("name"), d);
				}
			}
		}
		for (Element port = DOM.getMatchingChild(root, "port", Constants.SCL_NAMESPACE_URI); port != null;
		     port = DOM.getMatchingSibling(port, "port", Constants.SCL_NAMESPACE_URI)) {
			String portName = port.getAttribute("name");
			List methods = new ArrayList();
			Element binding = DOM.getMatchingChild(port, "binding", Constants.SCL_NAMESPACE_URI);
			// Every port needs a binding. Its requestResponse operations become the port's methods
			// in document order.
			if (binding == null) throw new ServiceParsingException("Port '" + portName + "' has no binding");
			for (Element op = DOM.getMatchingChild(binding, "requestResponse", Constants.SCL_NAMESPACE_URI); op != null;
			     op = DOM.getMatchingSibling(op, "requestResponse", Constants.SCL_NAMESPACE_URI)) {
				String name = op.getAttribute("name");
				// Each method gets a single empty address and an empty SOAPAction. A bad operation
				// stops the whole contract with ServiceParsingException.
				methods.add(new MethodInfo(name, portName, new String[] { "" }, "", crunch(op)));
			}
			// A second port with the same name replaces the first one's methods.
			ports.put(portName, methods);
		}
	}

	private static boolean isXSD(Element e, String name) {
		return DOM.isElement(e, name, Constants.XSD_1999_NS) || DOM.isElement(e, name, Constants.XSD_200010_NS);
	}

	/** The schema element a request or response messageRef leads to, or null. */
	private Element messageElement(Element op, String which) throws ServiceParsingException {
		// A missing request or response child gives null, so an operation may lack either message.
		Element ref = DOM.getMatchingChild(op, which, Constants.SCL_NAMESPACE_URI);
		if (ref == null) return null;
		// The messageRef value is used as written to look up the message-name key.
		Element message = (Element)messages.get(ref.getAttribute("messageRef"));
		if (message == null) throw new ServiceParsingException("Message '" + ref.getAttribute("messageRef") + "' not found");
		Element part = DOM.getMatchingChild(message, "element");
		// The ref is resolved against the namespaces in scope at the part, giving a key in the
		// same "ns:name" form as the elements map.
		String[] qname = resolve(part.getAttribute("ref"), part);
		Element el = (Element)elements.get(qname[0] + ":" + qname[1]);
		if (el == null) throw new ServiceParsingException("Schema element '" + part.getAttribute("ref") + "' not found");
		return el;
	}

	/** {namespace, local name} of a qualified name; unprefixed names take the default namespace. */
	private static String[] resolve(String qname, Element context) {
		// Without a colon, i is -1, so the prefix is null (the default namespace) and substring(0)
		// keeps the whole name. "tns:Add" gives the namespace bound to "tns" and "Add".
		int i = qname.indexOf(':');
		String ns = context.lookupNamespaceURI(i < 0 ? null : qname.substring(0, i));
		return new String[] { ns == null ? "" : ns, qname.substring(i + 1) };
	}

	/**
	 * Returns the element children of the inline complexType's sequence, or of its all, or of the
	 * complexType itself. An element without an inline complexType gives an empty list.
	 */
	private static List slots(Element el) {
		Element type = DOM.getMatchingChild(el, "complexType");
		List result = new ArrayList();
		if (type == null) return result;
		Element seq = DOM.getMatchingChild(type, "sequence");
		if (seq == null) seq = DOM.getMatchingChild(type, "all");
		for (Element e = DOM.getFirstChildElement(seq == null ? type : seq); e != null; e = DOM.getNextSiblingElement(e))
			if (isXSD(e, "element")) result.add(e);
		return result;
	}

	/**
	 * Directions as WSDLParser gives them: request members are in, a response member with an
	 * input's name is inout, the first other is the return value, listed first, the rest out.
	 */
	private CrunchedSchema crunch(Element op) throws ServiceParsingException {
		// Both messages are resolved before anything is built, so a missing message or schema
		// element fails the operation at once.
		Element request = messageElement(op, "request"), response = messageElement(op, "response");
		CrunchedSchema schema = new CrunchedSchema();
		Map types = new HashMap();
		if (request != null) {
			schema.reqName = request.getAttribute("name");
			// The request's namespace is the targetNamespace of the schema element that holds it.
			schema.reqURI = ((Element)request.getParentNode()).getAttribute("targetNamespace");
			for (Iterator it = slots(request).iterator(); it.hasNext(); ) addMember(schema.mainType, (Element)it.next(), CrunchedSchema.Member.DIR_IN, types);
		}
		List outs = new ArrayList();
		CrunchedSchema.Member ret = null;
		if (response != null) {
			schema.respName = response.getAttribute("name");
			schema.respURI = ((Element)response.getParentNode()).getAttribute("targetNamespace");
			for (Iterator it = slots(response).iterator(); it.hasNext(); ) {
				Element e = (Element)it.next();
				// Request (a, b) and response (b, result, rem) give a in, b inout, result return
				// and rem out. The matched response member is not added a second time.
				CrunchedSchema.Member in = schema.getParam(e.getAttribute("name"));
				if (in != null) in.dir = CrunchedSchema.Member.DIR_BOTH;
				else if (ret == null) ret = addMember(schema.mainType, e, CrunchedSchema.Member.DIR_RETURN, types);
				else outs.add(addMember(schema.mainType, e, CrunchedSchema.Member.DIR_OUT, types));
			}
		}
		// The order of params is rebuilt inside the list getParamsList returns: the return value
		// first, then the members named by SCL SOAP parameter elements in their order, then the
		// remaining members in the order they were added.
		List params = schema.getParamsList();
		List ordered = new ArrayList();
		if (ret != null) { params.remove(ret); ordered.add(ret); }
		for (Element p = DOM.getMatchingChild(op, "parameter", Constants.SCL_SOAP_NAMESPACE_URI); p != null;
		     p = DOM.getMatchingSibling(p, "parameter", Constants.SCL_SOAP_NAMESPACE_URI)) {
			CrunchedSchema.Member m = schema.getParam(p.getAttribute("name"));
			// A parameter naming an unknown member, the return value or a member already listed
			// fails here, because such a member is no longer in params.
			if (m == null || !params.remove(m)) throw new ServiceParsingException("Parameter '" + p.getAttribute("name") + "' of '" + op.getAttribute("name") + "' not found");
			ordered.add(m);
		}
		ordered.addAll(params);
		params.clear();
		params.addAll(ordered);
		return schema;
	}

	private CrunchedSchema.Member addMember(CrunchedSchema.Type to, Element e, short dir, Map types) throws ServiceParsingException {
		boolean nullable = "true".equals(e.getAttribute("nullable"));
		// When the member's parent element carries no targetNamespace, the contract's
		// targetNamespace is used.
		String ns = ((Element)e.getParentNode()).getAttribute("targetNamespace");
		CrunchedSchema.Member m = to.addMember(e.getAttribute("name"), ns.length() == 0 ? targetNamespace : ns, null, dir, nullable, nullable);
		// The type is built through the new member, so the member must exist before its type is
		// resolved.
		m.type = type(e.getAttribute("type"), e, m, types);
		return m;
	}

	/**
	 * A built-in XSD type is primitive with its base set; a complexType of the schema, found with or
	 * without a prefix, is a structure, entered in the cache before its members.
	 */
	private CrunchedSchema.Type type(String qname, Element context, CrunchedSchema.Member m, Map types) throws ServiceParsingException {
		String[] q = resolve(qname, context);
		Element def = (Element)complexTypes.get(q[0] + ":" + q[1]);
		// An unprefixed name that does not resolve is matched against every complexType key ending
		// in ":" + name. Key "urn:calc:Pair" and name "Pair" give namespace "urn:calc". With
		// several matches, the last one in HashMap iteration wins.
		if (def == null && qname.indexOf(':') < 0) {
			for (Iterator it = complexTypes.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				if (((String)entry.getKey()).endsWith(":" + qname)) {
					def = (Element)entry.getValue();
					q[0] = ((String)entry.getKey()).substring(0, ((String)entry.getKey()).length() - qname.length() - 1);
				}
			}
		}
		String key = q[0] + ":" + q[1];
		// The structure is cached at 390 before its members are added, so a type that refers to
		// itself gets the cached Type back instead of recursing forever.
		if (types.containsKey(key)) return (CrunchedSchema.Type)types.get(key);
		if (def == null) {
			// A name that is neither a schema complexType nor in an XSD namespace is an error.
			// "xsd:int", with xsd bound to an XSD namespace, becomes primitive "int".
			if (!DOM.urisEqual(q[0], Constants.XSD_1999_NS) && !DOM.urisEqual(q[0], Constants.XSD_200010_NS))
				throw new ServiceParsingException("Type definition for type " + qname + " not found");
			CrunchedSchema.Type t = m.createType(q[1], q[0], q[1], CrunchedSchema.Type.KND_PRIMIT, 0);
			types.put(key, t);
			return t;
		}
		CrunchedSchema.Type t = m.createType(q[1], q[0], null, CrunchedSchema.Type.KND_STRUCT, 0);
		types.put(key, t);
		for (Element e = DOM.getFirstChildElement(def); e != null; e = DOM.getNextSiblingElement(e)) {
			// A sequence or all child is replaced by its first child, so the loop goes on over
			// that content as if it were direct children. Children of the complexType after it are
			// not reached.
			if (isXSD(e, "sequence") || isXSD(e, "all")) e = DOM.getFirstChildElement(e);
			if (e != null && isXSD(e, "element")) addMember(t, e, CrunchedSchema.Member.DIR_UNSPECIFIED, types);
		}
		return t;
	}

	/**
	 * Port "CalcPort" in namespace "urn:calc" gives "urn:calc#CalcPort".
	 */
	public String getInterfaceID(String portName) {
		return targetNamespace + "#" + portName;
	}

	public Method getMethod(String portName, String name, String SOAPAction) {
		// With no port given, every port is searched in HashMap order and the first match is
		// returned.
		if (portName == null) {
			for (Iterator it = ports.keySet().iterator(); it.hasNext(); ) {
				Method m = getMethod((String)it.next(), name, SOAPAction);
				if (m != null) return m;
			}
			return null;
		}
		List methods = (List)ports.get(portName);
		if (methods == null) return null;
		MethodInfo byName = null;
		for (Iterator it = methods.iterator(); it.hasNext(); ) {
			MethodInfo mi = (MethodInfo)it.next();
			if (!mi.methodName.equals(name)) continue;
			// An exact SOAPAction match wins. Otherwise the first method with the name is used.
			// Since every SCL action is empty, a call with "" always matches exactly.
			if (mi.soapAction.equals(SOAPAction)) return new Method(mi, sr);
			if (byName == null) byName = mi;
		}
		return byName == null ? null : new Method(byName, sr);
	}

	public boolean hasPort(String portName) {
		return ports.containsKey(portName);
	}

	public String[] getPorts() {
		return (String[])ports.keySet().toArray(new String[0]);
	}

	public String[] getPortMethods(String portName) {
		List methods = (List)ports.get(portName);
		if (methods == null) return null;
		String[] result = new String[methods.size()];
		for (int i = 0; i < result.length; i++) {
			MethodInfo mi = (MethodInfo)methods.get(i);
			// Entries are "name:action". An SCL method "add" is listed as "add:".
			result[i] = mi.methodName + ":" + mi.soapAction;
		}
		return result;
	}
}
