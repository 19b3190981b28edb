/*
 * Reads a WSDL document that is already loaded as a DOM and turns it into lookup tables of
 * messages, port types, SOAP bindings and ports, then serves methods by port name, method name and
 * SOAP action. The constructor runs doParse. doParse first resolves <import> elements, then
 * handles schemas, messages, portTypes, bindings and ports in that order, because each later kind
 * looks up entries the earlier kinds stored under "namespace:localName" keys. Each binding
 * operation is reduced to a CrunchedSchema by merging portType message parts with soap:body,
 * soap:header and soap:fault details and walking the XSD type definitions. Ports then copy every
 * binding method into allMethods. Namespace lookups walk up the DOM and write the values they find
 * back onto the elements they pass.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WSDLParser extends Service {
	/**
	 * Logger used only for debug traces of faults, base types and arrays found while reducing
	 * schemas.
	 */
	private static Category debug = Category.getInstance("WSDL");
	private URL url;
	private String targetNamespace;
	private Document document;
	private Element root;
	/**
	 * Attribute name stamped on each element copied in from an imported definitions document;
	 * findNamespaceURI stops its upward prefix search at elements that carry it.
	 */
	private static final String IMPORTED = "internal-imported";

	/**
	 * Parsing is eager: any structural problem surfaces as a ServiceParsingException from the
	 * constructor, so a constructed parser already has all of its tables filled.
	 */
	public WSDLParser(URL url, Document document, JavaSerializationRepository sr) throws ServiceParsingException {
		super(url, sr);
		this.url = url;
		this.document = document;
		doParse();
	}

	private void doParse() throws ServiceParsingException {
		root = document.getDocumentElement();
		String namespace = root.getNamespaceURI();

		// After this check, children of the root are matched against the root's own namespace URI.
		if ((!root.getLocalName().equals("definitions")) || (!DOM.urisEqual(namespace, Constants.WSDL_NAMESPACE_URI)))
			throw up("Root is not a <definitions> or has a wrong namespace");

		targetNamespace = root.getAttribute("targetNamespace");
		
		// the next sibling is taken first: handleImport removes the <import>
		for (Node child = root.getFirstChild(), next; child != null; child = next) {
			next = child.getNextSibling();
			if (DOM.isElement(child, "import", namespace))
				handleImport((Element)child);
		}
		            
		// Only <schema> children in the XSD_200010_NS namespace are registered; schemas in any
		// other XSD namespace inside <types> are ignored.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "types", namespace))
				for (Node schema = child.getFirstChild(); schema != null; schema = schema.getNextSibling())
					if (DOM.isElement(schema, "schema", Constants.XSD_200010_NS))
						handleSchema((Element)schema);

		// Messages must be registered before portTypes, because the Operation constructor resolves
		// its input, output and fault references through the messages map.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "message", namespace))
				handleMessage((Element)child);

		// PortTypes come before bindings, since the SOAPBinding constructor fails when its type
		// attribute names a portType that is not yet in portTypes.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "portType", namespace))
				handlePortType((Element)child);

		// Bindings come before ports, since Port looks up its binding and publishes that binding's
		// methods.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "binding", namespace))
				handleBinding((Element)child);

		// Each port is handled together with its enclosing <service>, so Port can read and check
		// the service name.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
			if (DOM.isElement(child, "service", namespace))
				for (Node port = child.getFirstChild(); port != null; port = port.getNextSibling())
					if (DOM.isElement(port, "port", namespace))
						handlePort((Element)port, (Element)child);
						                	
	}
	
	private void handleImport(Element importingElement) throws ServiceParsingException {
		URL imported;
		String id;

		try {
			String location = importingElement.getAttribute("location");
			URL tmp = new URL(url, location);
			String path = tmp.getPath();
			if (tmp.getQuery() != null)
				path += "?" + tmp.getQuery();			
			id = tmp.getRef();
			imported = new URL(tmp.getProtocol(), tmp.getHost(), tmp.getPort(), path);
		} catch (MalformedURLException e) {
			throw up("Malformed import url: " + e.getMessage());
		}
		
		Document importDocument;
		try {
			DocumentBuilder parser = dbf.newDocumentBuilder();
			// Every external entity, including a DOCTYPE's DTD, resolves to empty input, so
			// nothing beyond the imported file itself is fetched.
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			importDocument = parser.parse(imported.toString());
		} catch (Exception e) { throw up("Import parsing: " + e.getMessage()); }		
		
		// With no fragment the imported root is used. With a fragment, getElementById matches only
		// attributes the parser treats as ID-typed, and a miss leads to the exception below.
		Element importElement;
		if (id == null)
			importElement = importDocument.getDocumentElement();
		else
			importElement = importDocument.getElementById(id);
			
		if (importElement == null)
			throw up("Import not found: " + imported.toString() + "#" + id);

		// A schema import is accepted only when the import's namespace equals the schema's
		// targetNamespace. The schema is registered as if it came from <types>, and the <import>
		// is dropped.
		if (DOM.isElement(importElement, "schema", Constants.XSD_200010_NS) && 
			DOM.urisEqual(importElement.getAttribute("targetNamespace"), importingElement.getAttribute("namespace"))) {
			addSchema(importElement);
			importingElement.getParentNode().removeChild(importingElement);
		} else if (DOM.isElement(importElement, "definitions", Constants.WSDL_NAMESPACE_URI) && 
				   DOM.urisEqual(importElement.getAttribute("targetNamespace"), importingElement.getAttribute("namespace"))) {
			// Each element child of the imported definitions is deep-copied, appended to the
			// importing parent and marked IMPORTED. It also takes the import's namespace as its
			// targetNamespace, so the entries registered from it get keys in that namespace.
			Node importedNode = document.importNode(importElement, true);
			for (Node importedChild = importedNode.getFirstChild(); importedChild != null; importedChild = importedChild.getNextSibling()) 
				if (importedChild.getNodeType() == Node.ELEMENT_NODE) {
					Element newChild = (Element)document.importNode(importedChild, true);		
					importingElement.getParentNode().appendChild(newChild);
					
					newChild.setAttribute(IMPORTED, "true");
					newChild.setAttribute("targetNamespace", importingElement.getAttribute("namespace"));

					// The imported root's xmlns declarations are copied onto each child unless the
					// child declares the same prefix itself. Together with the IMPORTED stop in
					// findNamespaceURI, this keeps prefix resolution inside the copy from reaching
					// the importing document's declarations.
					NamedNodeMap importAttrs = importElement.getAttributes();
					for (int i = 0; i < importAttrs.getLength(); i++) {
						Attr attr = (Attr)importAttrs.item(i);
						if ((attr.getName().equals("xmlns") || attr.getName().startsWith("xmlns:")) &&
							 !newChild.hasAttribute(attr.getName()))
							newChild.setAttributeNode((Attr)document.importNode(attr, true));
					}
				}
				
			importingElement.getParentNode().removeChild(importingElement);
		} else {
			// This covers any other root element, and a schema or definitions whose
			// targetNamespace differs from the import's namespace.
			throw up("Unknown import or namespaces don't match: " + importElement.getLocalName());
		}
	}

	/**
	 * Maps a schema's targetNamespace to its <schema> element. A later schema with the same
	 * targetNamespace replaces the earlier one, and a schema without the attribute is stored under
	 * "".
	 */
	private Map schemas = new HashMap();
	private void handleSchema(Element which) {
		addSchema(which);
	}
	
	/**
	 * Returns null for a namespace with no registered schema; getSchemaType treats that as a
	 * built-in or unknown type.
	 */
	private Element getSchema(String uri) {
		return (Element)schemas.get(uri);
	}
	
	private void addSchema(Element schema) {
		schemas.put(schema.getAttribute("targetNamespace"), schema);
	}
	
	/**
	 * portTypes, messages and bindings are keyed by "targetNamespace:name". ports is keyed by the
	 * port name alone, so a same-named port in another service replaces the earlier one.
	 */
	private Map portTypes = new HashMap();
	private Map messages = new HashMap();
	private Map ports = new HashMap();
	private Map bindings = new HashMap();
	
	/**
	 * Holds a portType's operations by their bare name attribute. A repeated operation name
	 * replaces the earlier Operation.
	 */
	private class PortType {
		private String name;
		private Map operations = new HashMap();
		public PortType(Element portType) throws ServiceParsingException {
			name = portType.getAttribute("name");
			
			for (Node child = portType.getFirstChild(); child != null; child = child.getNextSibling())
				if (DOM.isElement(child, "operation", Constants.WSDL_NAMESPACE_URI))
					addOperation((Element)child);
		}
		/**
		 * Despite the parameter name, addOperation stores keys as the plain name attribute, so
		 * callers pass the binding operation's name.
		 */
		public Operation getOperation(String fqname) {
			return (Operation)operations.get(fqname);
		}
		private void addOperation(Element which) throws ServiceParsingException {
			String name = which.getAttribute("name");

			if (name.equals("")) throw up("An <operation> element with no name");
			operations.put(name, new Operation(which));
		}
	}

	/**
	 * Built from a <port> and its <service>. It requires a soap:address location, finds its
	 * SOAPBinding by QName, and publishes that binding's methods with this port's address.
	 */
	private class Port {
		private String name;

		String address;
		private String serviceName;
		SOAPBinding binding;

		public Port(Element port, Element service) throws ServiceParsingException {
			name = port.getAttribute("name");

			serviceName = service.getAttribute("name");
			if (serviceName.equals("")) throw up("A <service> element with no name");

			Element location = DOM.getMatchingChild(port, "address", Constants.WSDL_SOAP_NAMESPACE_URI);
			if (location == null || location.getAttribute("location").equals(""))
				throw up("Port '" + name + "' in service '" + serviceName + "' doesn't specify an address");
			address = location.getAttribute("location");
			
			// The binding QName is resolved from the port element. For example,
			// binding="tns:StockBinding" with xmlns:tns="urn:stock" gives the key
			// "urn:stock:StockBinding", which matches how handleBinding stores it. An unprefixed
			// name uses the default namespace.
			String ref = port.getAttribute("binding");
			String localName = ref;
			String refNS;
			if (ref.indexOf(":") >= 0) {
				localName = ref.substring(ref.indexOf(":") + 1);
				refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), port);
			} else refNS = findCurrentDefaultNamespace(port);

			binding = (SOAPBinding)bindings.get(refNS + ":" + localName);
			if (binding == null)
				throw up("binding " + ref + " not found");			
			
			// Method keys are "name:soapAction", split at the first colon. For example,
			// "getQuote:urn:stock#q" gives the name "getQuote" and the action "urn:stock#q".
			List methodNames = new ArrayList(binding.methods.keySet());
			for (int i = 0; i < methodNames.size(); i++) {
				String fullName = (String)methodNames.get(i);
				String methodName = fullName.substring(0, fullName.indexOf(":"));
                String methodAction = fullName.substring(fullName.indexOf(":")+1);
                CrunchedSchema schema = (CrunchedSchema)binding.methods.get(fullName);
                MethodInfo mi = new MethodInfo(methodName, name, new String[] {address}, methodAction, schema);
				// Each method is stored under the full key and under the bare name. When ports
				// share names, the last port handled wins the bare-name entry that getMethod falls
				// back to.
				allMethods.put(fullName, mi);
				allMethods.put(methodName, mi);
			}
		}
	}

	private Map allMethods = new HashMap();

	/**
	 * Turns one SOAP <binding> into a map from "operation:soapAction" to a CrunchedSchema. caller
	 * is the parser whose registered schemas getSchemaType searches.
	 */
	private class SOAPBinding {
		private WSDLParser caller;
		
		String name;
		String namespace;
		private PortType portType;
		Map methods = new HashMap();
		public SOAPBinding(Element binding, WSDLParser caller) throws ServiceParsingException {
			this.caller = caller;
			
			name = binding.getAttribute("name");
			namespace = findCurrentTargetNamespace(binding);
									
			String ref = binding.getAttribute("type");
			String localName = ref;
			String refNS;
			if (ref.indexOf(":") >= 0) {
				localName = ref.substring(ref.indexOf(":") + 1);
				refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), binding);
			} else refNS = findCurrentDefaultNamespace(binding);

			portType = (PortType)portTypes.get(refNS + ":" + localName);
			if (portType == null)
				throw up("PortType of qname '" + ref + "' in binding '" + name + "' not found");
										
			for (Node child = binding.getFirstChild(); child != null; child = child.getNextSibling())
				if (DOM.isElement(child, "operation", Constants.WSDL_NAMESPACE_URI))
					addOperation((Element)child);
		}
		
		/**
		 * Requires a soap:operation; a missing soapAction attribute reads as "". The binding
		 * operation must name an operation of the portType, may not add an input or output the
		 * portType lacks, and that portType operation must have at least one of the two.
		 */
		private void addOperation(Element bindingOperation) throws ServiceParsingException {
			String name;
			String soapAction;

			Element soapOperation = DOM.getMatchingChild(bindingOperation, "operation", Constants.WSDL_SOAP_NAMESPACE_URI);
			if (soapOperation == null)
				throw up("No SOAP:operation in binding " + DOMWriter.toString(bindingOperation));
			soapAction = soapOperation.getAttribute("soapAction");

			name = bindingOperation.getAttribute("name");
			if (name.equals("")) throw up("An <operation> element with no name");

			Operation typeOp = portType.getOperation(name);
			if (typeOp == null)
				throw up("Operation '" + name + "' specified in binding and not in its portType");

			Element input = DOM.getMatchingChild(bindingOperation, "input", Constants.WSDL_NAMESPACE_URI);
			if (typeOp.input == null && input != null)
				throw up("Input specified in binding operation and not in portType '" + portType.name + "'");

			Element output = DOM.getMatchingChild(bindingOperation, "output", Constants.WSDL_NAMESPACE_URI);
			if (typeOp.output == null && output != null)
				throw up("Output specified in binding operation and not in portType '" + portType.name + "'");

			if (typeOp.input == null && typeOp.output == null)
				throw up("Neither input or output specified in portType '" + portType.name + "'");

			List faults = DOM.getMatchingElementsFlat(bindingOperation, "fault", Constants.WSDL_NAMESPACE_URI);

			debug.debug("got " + faults.size() + " faults");

			// Fault messages are taken from the portType operation by name, and the binding's
			// fault list picks which of them to use.
			CrunchedSchema crunchedSchema = mergeAndCrunchSchemas(input, typeOp.input, typeOp.inputName,
							   					  output, typeOp.output, typeOp.outputName,
												  faults, typeOp.faults, parameterOrder(typeOp));

			// A second operation with the same name and soapAction replaces the first in methods.
			addMethod(name, soapAction, crunchedSchema);

		}			
		
		/**
		 * parameterOrder lists part names, while an element part's parameter is keyed by the name
		 * of its element.
		 */
		private String[] parameterOrder(Operation op) throws ServiceParsingException {
			// A name is looked up among the input parts first and then among the output parts. For
			// example, with order "a b" where part a has element="tns:Req" and the declared
			// element is named "ReqElem", the result is ["ReqElem", "b"]. Type parts keep their
			// part names.
			String[] order = (String[])op.parameterOrder.toArray(new String[0]);
			for (int i = 0; i < order.length; i++) {
				Element part = (Element)(op.input != null && op.input.partMap.containsKey(order[i]) ? op.input.partMap.get(order[i])
						: op.output != null ? op.output.partMap.get(order[i]) : null);
				if (part != null && part.hasAttribute("element"))
					order[i] = findSchemaElement(part.getAttribute("element"), part).getAttribute("name");
			}
			return order;
		}

		private void addMethod(String name, String soapAction, CrunchedSchema schema) {
			methods.put(name + ":" + soapAction, schema);
		}
		
		private CrunchedSchema mergeAndCrunchSchemas(Element bindingInput, Message typeInput, String inputName,
									 Element bindingOutput, Message typeOutput, String outputName,
									 List bindingFaults, Map typeFaults, String[] paramOrder) throws ServiceParsingException {
			// An empty parameterOrder attribute parses to an empty array and is treated as no
			// order at all.
			if (paramOrder != null && paramOrder.length == 0) paramOrder = null;
			
			CrunchedSchema schema = new CrunchedSchema();

			// Input and output share one type cache, so a named type used by both is reduced only
			// once. Faults get a fresh cache below.
			Map types = new HashMap();

			if (typeInput != null) handleInputOutput(typeInput, inputName, bindingInput, false, schema, types);
			if (typeOutput != null) handleInputOutput(typeOutput, outputName, bindingOutput, true, schema, types);
			
			types = new HashMap();
			for (Iterator it = bindingFaults.iterator(); it.hasNext(); ) {
				Element soapFault = DOM.getMatchingChild((Element)it.next(), "fault", Constants.WSDL_SOAP_NAMESPACE_URI);
				if (soapFault == null) throw up("A binding <wsdl:fault> element with no <soap:fault> child");
				handleFault((Message)typeFaults.get(soapFault.getAttribute("name")), soapFault, schema, types);
			}
				
			// Request headers come from the binding input and response headers from the binding
			// output, each collected by addHeaders.
			if (bindingInput != null)
				addHeaders(bindingInput, schema, schema.reqHeaders);
			if (bindingOutput != null)
				addHeaders(bindingOutput, schema, schema.respHeaders);
			
			List parameters = new ArrayList();
			
			// oldParams is drained as members move into the new order, then refilled with that
			// order before returning.
			List oldParams = schema.getParamsList();

			// the return value goes first
			for (Iterator it = oldParams.iterator(); it.hasNext(); ) {
				CrunchedSchema.Member param = (CrunchedSchema.Member)it.next();
				// Only the first return member is moved, after which the scan stops.
				if (param.dir == CrunchedSchema.Member.DIR_RETURN) {
					parameters.add(param);
					it.remove();
					break;
				}
			}
			
			// With an order, every listed name must be an existing in, out or in/out member.
			// Listing the return value throws. Any member left over is an error: message parts a,
			// b, c with order "a b" leave c and throw.
			if (paramOrder != null) {
				for (int i = 0; i < paramOrder.length; i++) {
					CrunchedSchema.Member curr = schema.getParam(paramOrder[i]);

					if (curr == null)
						throw up("Element found in paramorder not specified in schemas");					

					// only input, output and input/output parameters may be ordered
					if (curr.dir != CrunchedSchema.Member.DIR_IN &&				
						curr.dir != CrunchedSchema.Member.DIR_OUT &&
						curr.dir != CrunchedSchema.Member.DIR_BOTH)
						throw up("Non-parameter specified in parameter order: " + curr.name);
					
					parameters.add(curr);
					oldParams.remove(oldParams.indexOf(curr));
				}

				if (oldParams.size() != 0)
					throw new ServiceParsingException("More parameters than specified in parameter order");
			} else {
				// Without an order, the return value comes first, followed by the other members in
				// the order getParamsList gave them.
				parameters.addAll(oldParams);
				oldParams.clear();
			}			
						
			oldParams.addAll(parameters);

			return schema;
		}
				
		/**
		 * Visits each soap:header child in sibling order. Each one's element QName is resolved,
		 * with an empty namespace stored as null, and added to the given list.
		 */
		private void addHeaders(Element from, CrunchedSchema schema, List to) throws ServiceParsingException {
			Element header = DOM.getMatchingChild(from, "header", Constants.WSDL_SOAP_NAMESPACE_URI);

			while (header != null) {
				String headerQName = header.getAttribute("element");


				String headerNS;
				String localName = headerQName;

				if (headerQName.indexOf(":") >= 0) {
					localName = headerQName.substring(headerQName.indexOf(":") + 1);
					headerNS = findNamespaceURI(headerQName.substring(0, headerQName.indexOf(":")), header);
				} else
					headerNS = findCurrentDefaultNamespace(header);
				
				if (headerNS.equals("")) headerNS = null;
				
				schema.addHeader(to, localName, headerNS);
				
				header = DOM.getMatchingSibling(header, "header", Constants.WSDL_SOAP_NAMESPACE_URI);
			}
		}
		
		/**
		 * Records the request or response name and any soap:body namespace, then adds one member
		 * per chosen message part. A non-empty parts attribute limits the choice: with parts="a c"
		 * and message parts a, b, c, only a and c are added. With parts="a z", the leftover z
		 * makes the call throw.
		 */
		private void handleInputOutput(Message type, String typeName, Element binding, boolean out, CrunchedSchema schema, Map types) 
				throws ServiceParsingException {

			Element body = DOM.getMatchingChild(binding, "body", Constants.WSDL_SOAP_NAMESPACE_URI);

			if (body == null)
				throw up("No <soap:body> in an input/output named '" + binding.getAttribute("name") + "'");

			if (out) {
				schema.respName = typeName;
				if (body.hasAttribute("namespace")) schema.respURI = body.getAttribute("namespace");
			} else {
				schema.reqName = typeName;
				if (body.hasAttribute("namespace")) schema.reqURI = body.getAttribute("namespace");
			}
			List partList = parseNMTokensToList(body.getAttribute("parts"));
			Set partSet = null;
			if (partList.size() > 0) partSet = new HashSet(partList); 
			
			for (int i = 0; i < type.parts.size(); i++) {
				Element part = (Element)type.parts.get(i);
				String partName = part.getAttribute("name");

				if (partSet != null) {
					if (!partSet.contains(partName)) continue;
					partSet.remove(partName);
				}

				String elName, elNS;
				Element typeElement = null;
				
				// An element part takes its name and namespace from the referenced top-level
				// schema element. A type part uses the part itself for both name and type, and
				// uses the soap:body namespace, with "" becoming null.
				if (part.hasAttribute("element")) {
					typeElement = findSchemaElement(part.getAttribute("element"), part);
					elName = typeElement.getAttribute("name");
					elNS = findCurrentTargetNamespace(typeElement);
				} else {
					typeElement = part;
					elNS = body.getAttribute("namespace");
					if (elNS.equals("")) elNS = null;
					elName = part.getAttribute("name");
				}
				
				addParameter(elName, elNS, typeElement, schema, types, out);
			}

			if (partSet != null && !partSet.isEmpty())
				throw up("A part of body of input/output '" + binding.getAttribute("name") + "' not found in the message");
		}
		
		/**
		 * The fault message must have exactly one part. Its name and namespace are found the same
		 * way as for a body part, using the soap:fault namespace in place of the soap:body
		 * namespace.
		 */
		private void handleFault(Message type, Element soapFault, CrunchedSchema schema, Map types) throws ServiceParsingException {
			debug.debug("handling fault");

			if (type.parts.size() != 1)
				throw up("The fault message for <soap:fault name=\"" + soapFault.getAttribute("name") + "\"> MUST containt exactly one part");
			
			Element part = (Element)type.parts.get(0);
			String partName = part.getAttribute("name");

			String elName;
			String elNS;
			Element typeElement = null;
			
			if (part.hasAttribute("element")) {
				typeElement = findSchemaElement(part.getAttribute("element"), part);
				elName = typeElement.getAttribute("name");
				elNS = findCurrentTargetNamespace(typeElement);
			} else {
				typeElement = part;
				elNS = soapFault.getAttribute("namespace");
				if (elNS.equals("")) elNS = null;
				elName = part.getAttribute("name");
			}
			
			CrunchedSchema.Member faultMember = schema.addFault(elName, elNS, null);
			
			handleTypeOfSchemaElement(typeElement, types, faultMember);
		}
		
		/**
		 * Uses the <sequence> child if there is one, else <all>, and adds each element found there
		 * as a member of the given struct type through crunchType.
		 */
		private void crunchComplexType(Element from, CrunchedSchema.Type to, Map types) throws ServiceParsingException {
			Element seq = DOM.getMatchingChild(from, "sequence", Constants.XSD_200010_NS);
			if (seq == null)
				seq = DOM.getMatchingChild(from, "all", Constants.XSD_200010_NS);
			if (seq == null)
				throw up("unsupported complex type definition - not an <all> or <sequence>");

			List elements = DOM.getMatchingElementsFlat(seq, "element");
			for (int i = 0; i < elements.size(); i++)
				crunchType((Element)elements.get(i), to, types);
		}
		
		/**
		 * An element with a ref attribute is replaced by the top-level schema element it names;
		 * any other element is returned as is.
		 */
		private Element dereferenceSchemaElement(Element element) throws ServiceParsingException {
			if (!element.hasAttribute("ref")) return element;

			String ref = element.getAttribute("ref");
			return findSchemaElement(ref, element);			
		}
				
		/**
		 * An output part whose name matches an input parameter turns that parameter into
		 * input/output and adds nothing new. The first other output part becomes the return
		 * value, and later ones become output parameters.
		 */
		private void addParameter(String elName, String elNS, Element typeElement, CrunchedSchema schema, Map types, boolean out) throws ServiceParsingException {
			short paramDir;
			
			if (out) {
				CrunchedSchema.Member param = schema.getParam(elName);
				if (param != null) {
					// already an input parameter: becomes input/output
					param.dir = CrunchedSchema.Member.DIR_BOTH;
					return;
				}
			}
			
			// Scans the members gathered so far for an existing return member.
			if (out) {
				Iterator it = schema.getParamsList().iterator();
				boolean alreadyReturn = false;
				while (it.hasNext()) {
					CrunchedSchema.Member ret = (CrunchedSchema.Member)it.next();
					if (ret.dir == CrunchedSchema.Member.DIR_RETURN) {
						alreadyReturn = true;
						break;
					}
				}
					
				// the first output part is the return value, the others are output parameters
				if (alreadyReturn)						
					paramDir = CrunchedSchema.Member.DIR_OUT;
				else
					paramDir = CrunchedSchema.Member.DIR_RETURN;
			} else
				paramDir = CrunchedSchema.Member.DIR_IN;
				
			
			// The element counts as nullable when it has a nullable attribute of any value or
			// minOccurs="0", and the same flag is passed for both nullable arguments.
			boolean nullable = false;
			if (typeElement.hasAttribute("nullable") || typeElement.getAttribute("minOccurs").equals("0"))
				nullable = true;
				
			String oldType = typeElement.getAttribute("type");
			String localName = oldType;				
			String typeTNS;
			if (oldType.indexOf(":") >= 0) {
				localName = oldType.substring(oldType.indexOf(":") + 1);
				typeTNS = findNamespaceURI(oldType.substring(0, oldType.indexOf(":")), typeElement);
			} else typeTNS = findCurrentDefaultNamespace(typeElement);
				
			CrunchedSchema.Member param = schema.addParam(elName, elNS, null, paramDir, nullable, nullable);
			handleTypeOfSchemaElement(typeElement, types, param);
		}
		
		/**
		 * Adds one struct or array member. minOccurs is read from the referencing element, while
		 * nullable, name, namespace and type come from the dereferenced declaration.
		 */
		private CrunchedSchema.Member crunchType(Element from, CrunchedSchema.Type to, Map types) throws ServiceParsingException {
			Element curr = dereferenceSchemaElement(from);

			String currType = curr.getAttribute("type");
			String localName = currType;
			String typeTNS;
			if (currType.indexOf(":") >= 0) {
				localName = currType.substring(currType.indexOf(":") + 1);
				typeTNS = findNamespaceURI(currType.substring(0, currType.indexOf(":")), curr);
			} else typeTNS = findCurrentDefaultNamespace(curr);
			
			boolean nullable = false;
			if (curr.hasAttribute("nullable") || from.getAttribute("minOccurs").equals("0"))
				nullable = true;
				
			CrunchedSchema.Member param = to.addMember(curr.getAttribute("name"), findCurrentTargetNamespace(curr), null, CrunchedSchema.Member.DIR_UNSPECIFIED, nullable, nullable);
			handleTypeOfSchemaElement(curr, types, param);
			return param;
		}

		/**
		 * Counter for synthetic type names "type0", "type1" and so on. It belongs to each
		 * SOAPBinding, and every call to handleTypeOfSchemaElement uses a number, even when the
		 * type cache is hit.
		 */
		private int typeCount = 0;
		
		/**
		 * Resolves a member's type. A named type is looked up in types under "ns:local", with a
		 * null namespace giving the key "null:local"; a hit reuses the cached Type. Otherwise a
		 * primitive Type is created and cached before any further work, so a struct that refers
		 * back to its own type finds the entry and does not recurse forever. For example,
		 * type="xsd:string" has no user definition, so its base becomes "string" and it stays
		 * primitive.
		 */
		private void handleTypeOfSchemaElement(Element element, Map types, CrunchedSchema.Member member) throws ServiceParsingException {
			String internalName = "type" + (typeCount++);
			String typeName = element.getAttribute("type");
			int typeDims = 0;
			String localTypeName = null;
			String typeNameNS = null;
			String typesMapKey = null;
				
			if (!typeName.equals("")) {
				if (typeName.indexOf(":") >= 0) {
					localTypeName = typeName.substring(typeName.indexOf(":") + 1);
					typeNameNS = findNamespaceURI(typeName.substring(0, typeName.indexOf(":")), element);
				} else {
					localTypeName = typeName;
					typeNameNS = findCurrentDefaultNamespace(element);
				}
					
				if (typeNameNS.equals("")) typeNameNS = null;
				
				typesMapKey = typeNameNS + ":" + localTypeName;
				
				if (types.containsKey(typesMapKey)) {
					member.type = (CrunchedSchema.Type)types.get(typesMapKey);
					return;
				}
			}

			CrunchedSchema.Type type = member.setType(localTypeName, typeNameNS, null, CrunchedSchema.Type.KND_PRIMIT, 0);

			if (typesMapKey != null) types.put(typesMapKey, type);

			// An anonymous type keeps a null name on its Type, but it uses the synthetic name with
			// namespace "" as the fallback base.
			if (localTypeName == null) {
				localTypeName = internalName;
				typeNameNS = "";
			}
			
			String arrayType = null;
			StringNS base = null; 
			Element typeDefinition = findTypeDefinition(element);
			if (typeDefinition != null)
				base = getBaseTypeOfType(typeDefinition);
			if (base == null) base = new StringNS(localTypeName, typeNameNS);
				
			// A complexType whose base is soapenc:Array becomes a one-dimensional array. Its
			// single slot element is reduced into it, and the array takes the slot's type name. A
			// slot that is itself an array gets "[]" added, so an array of int arrays is named
			// "int[]".
			if (typeDefinition != null && "complexType".equals(typeDefinition.getLocalName())) {
				if (base.value.equals("Array") && DOM.urisEqual(base.ns, Constants.SOAPENC_NS)) {
					type.kind = CrunchedSchema.Type.KND_ARRAY;
					type.dims = 1;
					Element seq = DOM.getMatchingChild(typeDefinition, "sequence", Constants.XSD_200010_NS);
					if (seq == null)
						seq = DOM.getMatchingChild(typeDefinition, "all", Constants.XSD_200010_NS);
					if (seq == null)
						throw up("unsupported complex type definition - not an <all> or <sequence>");

					Element slot = DOM.getMatchingChild(seq, "element", Constants.XSD_200010_NS);
					if (slot == null) throw up("No <element> in an array <complexType>");
					debug.debug("crunch type: " + DOMWriter.toString(slot));
					CrunchedSchema.Member slotMember = crunchType(slot, type, types);
					type.namespace = slotMember.type.namespace;
					type.name = slotMember.type.name;
					
					if (slotMember.type.kind == CrunchedSchema.Type.KND_ARRAY)
						type.name += "[]";
					
					
					debug.debug("working with array " + localTypeName + " (" + typeNameNS + ")");
				} else {
					debug.debug("base: " + base.ns + ":" + base.value);
					// A base named "interface" in the GARNETOR_INTERREF namespace marks an
					// interface reference. Any other complexType is a struct.
					if (base.value.equals("interface") && DOM.urisEqual(base.ns, Constants.GARNETOR_INTERREF_NAMESPACE_URI))
						type.kind = CrunchedSchema.Type.KND_IREF;
					else
						type.kind = CrunchedSchema.Type.KND_STRUCT;
				}
			}

			// The base is kept only when it is a built-in type from either XSD namespace.
			if (DOM.urisEqual(base.ns, Constants.XSD_200010_NS) || DOM.urisEqual(base.ns, Constants.XSD_1999_NS))
				type.base = base.value;

			// The type is also cached under its synthetic name.
			types.put(internalName, type);
						
			// Structures and interface references are only set inside the complexType branch, so
			// typeDefinition is never null here.
			if (type.kind == CrunchedSchema.Type.KND_STRUCT || type.kind == CrunchedSchema.Type.KND_IREF)
				crunchComplexType(typeDefinition, type, types);
		}
		
		/**
		 * A type attribute is resolved through getSchemaType, which gives null for built-ins.
		 * Without one, an inline simpleType is preferred over an inline complexType, and null is
		 * returned when there is neither.
		 */
		private Element findTypeDefinition(Element element) throws ServiceParsingException {
			if (element == null) return null;
			
			Element retval = null;

			if (element.hasAttribute("type")) {
				retval = getSchemaType(element.getAttribute("type"), element);
			} else {
				retval = DOM.getMatchingChild(element, "simpleType", Constants.XSD_200010_NS);			
				if (retval == null)
					retval = DOM.getMatchingChild(element, "complexType", Constants.XSD_200010_NS);
			}

			return retval;
		}
		
		/**
		 * Returns null for either XSD namespace, an empty local name, or a namespace with no
		 * registered schema. It throws only when a schema is registered but has no top-level
		 * simpleType or complexType with that name.
		 */
		private Element getSchemaType(String type, Element context) throws ServiceParsingException {
			String typeLocalName = type;
			String typeTNS;
			if (type.indexOf(":") >= 0) {
				typeLocalName = type.substring(type.indexOf(":") + 1);
				typeTNS = findNamespaceURI(type.substring(0, type.indexOf(":")), context);
			} else
				typeTNS = findCurrentDefaultNamespace(context);
				
			if (DOM.urisEqual(typeTNS, Constants.XSD_200010_NS) || DOM.urisEqual(typeTNS, Constants.XSD_1999_NS))
				return null;
				
			if (typeLocalName.equals("")) return null;
				
			Element schema = caller.getSchema(typeTNS);
			if (schema == null) return null;
			Node child = schema.getFirstChild();
			while (true) {
				if (child == null)
					break;
				if ((DOM.isElement(child, "simpleType", Constants.XSD_200010_NS) || DOM.isElement(child, "complexType", Constants.XSD_200010_NS))) {
					if (((Element)child).getAttribute("name").equals(typeLocalName))
						break;
				}					
				
				child = child.getNextSibling();
			}
			
			if (child == null)
				throw up("Type definition for type " + type + " not found");
				
			return (Element)child;
		}
		
		/**
		 * A local name paired with its namespace URI.
		 */
		class StringNS {
			public String value;
			public String ns;
			public StringNS(String value, String ns) { this.value = value; this.ns = ns; }
		}
		
		/**
		 * Follows the base attribute of each type definition element through user-defined types
		 * until getSchemaType can no longer resolve it, then returns that final QName split into
		 * name and namespace. For example, A based on tns:B, and B based on soapenc:Array with no
		 * schema registered for soapenc, gives ("Array", soapenc URI). It returns null when there
		 * is no base attribute.
		 */
		private StringNS getBaseTypeOfType(Element typeElement) throws ServiceParsingException {
			String baseQName = typeElement.getAttribute("base");
			debug.debug("getting base '" + baseQName + "'");
			Element base = null;
			if (!baseQName.equals("")) {
				base = getSchemaType(baseQName, typeElement);
				if (base == null) {
					String typeLocalName = baseQName;
					String typeTNS;
					if (typeLocalName.indexOf(":") >= 0) {
						// The prefix is resolved before typeLocalName is cut down, since both are
						// taken from the full QName.
						typeTNS = findNamespaceURI(typeLocalName.substring(0, typeLocalName.indexOf(":")), typeElement);
						typeLocalName = typeLocalName.substring(typeLocalName.indexOf(":") + 1);
					} else
						typeTNS = findCurrentDefaultNamespace(typeElement);
					debug.debug("base is " + typeLocalName + ":" + typeTNS);
					return new StringNS(typeLocalName, typeTNS);
				} else
					return getBaseTypeOfType(base);
			}
			
			return null;
		}
	}

	/**
	 * Finds a top-level xsd <element> by local name in the schema registered for the QName's
	 * namespace. An unprefixed name uses the default namespace in scope at context. It throws if
	 * there is no such schema or element.
	 */
	private Element findSchemaElement(String type, Element context) throws ServiceParsingException {
		String prefix = "";
		String localName = type;

		if (type.indexOf(":") >= 0) {
			prefix = type.substring(0, type.indexOf(":"));
			localName = type.substring(type.indexOf(":") + 1);
		}
		
		String namespace = findNamespaceURI(prefix, context);
		Element schema = getSchema(namespace);
		
		if (schema == null)
			throw up("no schema found for namespace " + namespace);

		Node child = schema.getFirstChild();

		while (child != null) {
			if (DOM.isElement(child, "element", Constants.XSD_200010_NS))
				if (((Element)child).getAttribute("name").equals(localName))
					return (Element)child;
				
			child = child.getNextSibling();
		}
				
		throw up("schema element '" + type + "' not found");		
	}
	
	/**
	 * parts keeps every <part> in document order, unnamed ones included. partMap holds only named
	 * parts, and a repeated name keeps the last one.
	 */
	private class Message {
		private String name;

		public String getName() {
			return name;
		}

		public Map partMap = new HashMap();
		public List parts = new ArrayList();
		public Message(Element message) throws ServiceParsingException {
			name = message.getAttribute("name");
			
			for (Node child = message.getFirstChild(); child != null; child = child.getNextSibling())
				if (DOM.isElement(child, "part", Constants.WSDL_NAMESPACE_URI)) {
					if (((Element)child).hasAttribute("name")) partMap.put(((Element)child).getAttribute("name"), child);
					parts.add(child);
				}
		}
	}

	/**
	 * Resolves input, output and fault message QNames against messages; a reference to an unknown
	 * message leaves null.
	 */
	private class Operation {
		public String name;
		private Map faults = new HashMap();
		public Message input, output;
		public String inputName, outputName;
		public List parameterOrder;
		public Operation(Element operation) throws ServiceParsingException {
			name = operation.getAttribute("name");
			
			// A missing parameterOrder attribute yields an empty list.
			parameterOrder = parseNMTokensToList(operation.getAttribute("parameterOrder"));

			for (Node child = operation.getFirstChild(); child != null; child = child.getNextSibling())
				if (DOM.isElement(child, "input", Constants.WSDL_NAMESPACE_URI)) {
					String ref = ((Element)child).getAttribute("message");
					String localName = ref;
					String refNS;
					if (ref.indexOf(":") >= 0) {
						localName = ref.substring(ref.indexOf(":") + 1);
						refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), (Element)child);
					} else refNS = findCurrentDefaultNamespace(child);

					input = (Message)messages.get(refNS + ":" + localName);
					
					// With the wsdl.right system property set, names come from the name attributes
					// and default to operation+"Request" and operation+"Response". Without it, the
					// input is named after the operation and the output is operation+"Response".
					// For example, "getQuote" gives "getQuote" and "getQuoteResponse".
					if (System.getProperty("wsdl.right") != null) {
						inputName = ((Element)child).getAttribute("name");
						if (inputName.equals(""))
							inputName = name + "Request";
					} else {
						inputName = name;
					}
				} else if (DOM.isElement(child, "output", Constants.WSDL_NAMESPACE_URI)) {
					String ref = ((Element)child).getAttribute("message");
					String localName = ref;
					String refNS;
					if (ref.indexOf(":") >= 0) {
						localName = ref.substring(ref.indexOf(":") + 1);
						refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), (Element)child);
					} else refNS = findCurrentDefaultNamespace(child);

					output = (Message)messages.get(refNS + ":" + localName);
					
					if (System.getProperty("wsdl.right") != null) {
						outputName = ((Element)child).getAttribute("name");
						if (outputName.equals(""))
							outputName = name + "Response";
					} else {
						outputName = name + "Response";
					}
				} else if (DOM.isElement(child, "fault", Constants.WSDL_NAMESPACE_URI)) {
					String faultName = ((Element)child).getAttribute("name");
					String ref = ((Element)child).getAttribute("message");
					String localName = ref;
					String refNS;
					if (ref.indexOf(":") >= 0) {
						localName = ref.substring(ref.indexOf(":") + 1);
						refNS = findNamespaceURI(ref.substring(0, ref.indexOf(":")), (Element)child);
					} else refNS = findCurrentDefaultNamespace(child);

					// Faults are keyed by their name attribute, so a repeated name keeps the last
					// message.
					faults.put(faultName, messages.get(refNS + ":" + localName));
				}					
		}
	}

	/**
	 * Returns the xmlns value of the nearest element that declares one, or "" once the walk passes
	 * the document node. Each element passed on the way up gets the found value written as an
	 * xmlns attribute, so later lookups stop sooner; this includes xmlns="" when nothing is found.
	 */
	private String findCurrentDefaultNamespace(Node context) {
		if (context == null) return "";
		if (context.getNodeType() != Node.ELEMENT_NODE)
			return findCurrentDefaultNamespace(context.getParentNode());

		if (((Element)context).hasAttribute("xmlns"))
			return ((Element)context).getAttribute("xmlns");
		else {
			String tmp = findCurrentDefaultNamespace(context.getParentNode());
			((Element)context).setAttribute("xmlns", tmp);
			return tmp;
		}
	}
	
	/**
	 * An empty prefix resolves to the default namespace. Otherwise the element's xmlns:prefix is
	 * used, or the parent is searched and the answer is written onto this element. Elements marked
	 * IMPORTED end the search, and so does reaching the document node. The catch rethrows so the
	 * message shows the starting element's path, for example "/#document/definitions/binding".
	 */
	private String findNamespaceURI(String prefix, Node whereNode) throws ServiceParsingException {
		if (whereNode != null && whereNode.getNodeType() == Node.ELEMENT_NODE) {
			if (prefix == null) throw up("Null prefix");

			Element where = (Element)whereNode;

			if (prefix.length() == 0) {
				String retval = findCurrentDefaultNamespace(where);
				return (retval == null) ? "" : retval;
			} else {
				String here = where.getAttribute("xmlns:" + prefix);
				if (here.equals("")) {
					if (where.hasAttribute(IMPORTED))
						throw up("Namespace URI for prefix " + prefix + " not found in " + findContextXPath(whereNode));
					
					String tmp;
					try {
						tmp = findNamespaceURI(prefix, where.getParentNode());
					} catch (ServiceParsingException e) {
						throw up("Namespace URI for prefix " + prefix + " not found in " + findContextXPath(whereNode));
					}
					where.setAttribute("xmlns:" + prefix, tmp);
					return tmp;
				} else
					return here;
			}
		} else
			throw up("Namespace URI for prefix " + prefix + " not found in " + findContextXPath(whereNode));
	}

	/**
	 * Stores the portType under "targetNamespace:name", the key SOAPBinding builds from its type
	 * attribute.
	 */
	private void handlePortType(Element portType) throws ServiceParsingException {
		String name = portType.getAttribute("name");
		if (name.equals("")) throw up("A <portType> element with no name");

		String tns = findCurrentTargetNamespace(portType);
		portTypes.put(tns + ":" + name, new PortType(portType));
	}

	/**
	 * Skips non-elements and elements in other namespaces, such as soap extensions, and reads
	 * targetNamespace only from WSDL, XSD or namespace-less elements. A value inherited from an
	 * ancestor is written onto the element. For example, a <message> under definitions
	 * targetNamespace="urn:stock" returns "urn:stock" and gains that attribute.
	 */
	private String findCurrentTargetNamespace(Node context) {
		if (context == null) return "";
		if (context.getNodeType() != Node.ELEMENT_NODE || 
		   (context.getNamespaceURI() != null && 		
				!DOM.urisEqual(context.getNamespaceURI(), Constants.WSDL_NAMESPACE_URI) &&
				!DOM.urisEqual(context.getNamespaceURI(), Constants.XSD_200010_NS))) 
			return findCurrentTargetNamespace(context.getParentNode());

		if (((Element)context).hasAttribute("targetNamespace"))
			return ((Element)context).getAttribute("targetNamespace");
		else {
			String tmp = findCurrentTargetNamespace(context.getParentNode());
			((Element)context).setAttribute("targetNamespace", tmp);
			return tmp;
		}
	}
	
	/**
	 * Splits on any whitespace and interns each token. For example, " a  b\tc " gives [a, b, c],
	 * and "" gives an empty list.
	 */
	List parseNMTokensToList(String nmtokens) {
		List retval = new ArrayList();
		
		int start = 0;
		boolean inWord = false;

		for (int i = 0; i < nmtokens.length(); i++)
			if (Character.isWhitespace(nmtokens.charAt(i))) {
				if (inWord) {
					String param = nmtokens.substring(start, i);
					inWord = false;
					retval.add(param.intern());
				}
			} else {
				if (!inWord) {
					start = i;
					inWord = true;
				}
			}
			
		if (inWord) retval.add(nmtokens.substring(start).intern());

		return retval;
	}

	/**
	 * Bindings without a soap:binding child are skipped silently, though the name check runs first
	 * and can still throw.
	 */
	private void handleBinding(Element which) throws ServiceParsingException {
		String name = which.getAttribute("name");
		if (name.equals("")) throw up("A <binding> element with no name");

		String tns = findCurrentTargetNamespace(which);

		if (DOM.getMatchingChild(which, "binding", Constants.WSDL_SOAP_NAMESPACE_URI) == null)
			return;

		bindings.put(tns + ":" + name, new SOAPBinding(which, this));
	}

	private void handleMessage(Element which) throws ServiceParsingException {
		String name = which.getAttribute("name");
		if (name.equals("")) throw up("A <message> element with no name");

		String tns = findCurrentTargetNamespace(which);
		messages.put(tns + ":" + name, new Message(which));
	}

	/**
	 * Ports are keyed by name alone, as noted for the ports map.
	 */
	private void handlePort(Element which, Element service) throws ServiceParsingException {
		String name = which.getAttribute("name");
		if (name.equals("")) throw up("A <port> element with no name");

		ports.put(name, new Port(which, service));
	}
		
	/**
	 * Only builds the exception; callers write "throw up(...)" so the compiler sees each failure
	 * path end.
	 */
	private ServiceParsingException up(String msg) {
		return new ServiceParsingException(msg);
	}

	/**
	 * Gives "bindingNamespace#bindingName", for example "urn:stock#StockBinding", or "#portName"
	 * for an unknown port.
	 */
	public String getInterfaceID(String portName) {
		if (ports.containsKey(portName)) {
			Port port = (Port)ports.get(portName);
			return port.binding.namespace + "#" + port.binding.name; 
		} else
			return "#" + portName;
	}
	
	/**
	 * Without a port, the exact "name:SOAPAction" key is tried first, then the bare name, which
	 * holds the last method registered under it. With a port, only the exact key on that port's
	 * binding matches. Each call builds a new MethodInfo and Method, and any miss returns null.
	 */
	public Method getMethod(String portName, String name, String SOAPAction) {
		if (portName == null) {
			MethodInfo mi = (MethodInfo)allMethods.get(name + ":" + SOAPAction);
			if (mi == null) mi = (MethodInfo)allMethods.get(name);
			if (mi == null) return null;
			return new Method(mi, sr);
		} else {		
			Port port = (Port)ports.get(portName);
			if (port == null) return null;			
			CrunchedSchema schema = (CrunchedSchema)port.binding.methods.get(name + ":" + SOAPAction);
			if (schema == null) return null;		
			MethodInfo mi = new MethodInfo(name, portName, new String[] {port.address}, SOAPAction, schema);
			return new Method(mi, sr);
		}
	}	

	public boolean hasPort(String portName) {
		return ports.get(portName) != null;
	}

	/**
	 * Port names in HashMap order, which is unspecified.
	 */
	public String[] getPorts() {
		return (String[])ports.keySet().toArray(new String[0]);
	}
	
	/**
	 * Returns the binding's "name:soapAction" keys, or null for an unknown port.
	 */
	public String[] getPortMethods(String portName) {
		Port port = (Port)ports.get(portName);
		if (port == null) return null;
		return (String[])port.binding.methods.keySet().toArray(new String[0]);
	}	
	
	/**
	 * Joins node names from the document node down with "/", for use in error messages.
	 */
	private String findContextXPath(Node node) {
		if (node == null)
			return "";
		else
			return findContextXPath(node.getParentNode()) + "/" + node.getNodeName();
	}
}
