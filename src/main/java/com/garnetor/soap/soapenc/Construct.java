/*
 * Wraps one DOM element of a SOAP-encoded message, both when building a message (create methods)
 * and when reading one (parse and the getters). A cType of -1 marks an element taken from a
 * document whose kind is not yet known, and each reading method first calls parse() to classify it
 * as array, structure or href reference. While building, create() asks the shared BodyConstruct
 * whether the same data object was already marshalled, and if so emits an href to it;
 * forceReference() then moves the target under the body with an id. A reference construct holds
 * its target in link, and most reading methods answer for that target.
 */
package com.garnetor.soap.soapenc;

import com.garnetor.dom.DOM;
import com.garnetor.soap.Constants;
import com.garnetor.soap.DemarshallException;
import com.garnetor.soap.Namespaces;
import com.garnetor.soap.SOAPConstruct;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.TypeInfo;

import org.log4j.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class manages XML <struct> and <array> elements.
 */
class Construct implements SOAPConstruct {
   private static Category debug = Category.getInstance("SoapEnc");

   /**
    * Kind codes stored in cType; constructors also accept -1, meaning the kind must still be
    * parsed from the element.
    */
   static final int CPrimitive = 0;
   static final int CStructure = 1;
   static final int CArray = 2;
   static final int CReference = 3;

   protected SOAPMessage message;
   protected SOAPConstruct parent;
   protected Element baseElement;
   protected Namespaces activeNS;
   protected Object data; // if 'data == null', than not yet cached
   protected int cType; // -1 means unknown
   /**
    * True when the element sits directly under the body and so can be the target of an href; set
    * by forceReference, parse, getNextConstruct and the BodyConstruct factory methods.
    */
   protected boolean independent;
   protected BodyConstruct bodyConstruct;
   protected Construct link; // != null if we are a reference

   protected Construct() {
   }

   protected Construct(SOAPMessage msg, SOAPConstruct par, Element el, int constructType) {
   initConstruct(msg, par, el, constructType);
   }
   protected Construct(SOAPMessage msg, SOAPConstruct par, Element el, Construct link) {
   // the link is set after 'initConstruct', which resets it
   initConstruct(msg, par, el, CReference);
   this.link = link;
   }
   /**
    * Resets all state, including link, so callers that need a link must set it afterwards.
    */
   protected void initConstruct(SOAPMessage msg, SOAPConstruct par, Element el, int constructType) {
   message = msg;
   parent = par;
   baseElement = el;

   // If no parent, this is top level
   activeNS = new Namespaces((par == null ? null : par.getNamespaces()), el);
   cType = constructType;
   data = null;
   independent = false;

   // Requires the message's body construct to be a BodyConstruct; BodyConstruct itself overwrites
   // this field with itself right after this call.
   bodyConstruct = (BodyConstruct) msg.getBodyConstruct();

   link = null;
   }

   /**
    * Builds the new element, then either wraps it as a fresh construct or turns it into a
    * reference when the data object already has a construct, returning null when the types
    * conflict.
    */
   private SOAPConstruct create(String name, String nsURI, String type, String typeURI, int cType, Object data) {
   debug.debug("Called 'create': name= '"+name+"' nsUri='"+nsURI+"' type='"+type+"' tpUri='"+typeURI+"' cType "+cType);
   String prefix = null;
   Element el;
   Document doc = message.getDocument();
   if (nsURI == null) {
   el = doc.createElement(name);
   } else {
   prefix = activeNS.getPrefix(nsURI);
   boolean declare = false;
   if (prefix == null) {
   declare = true;
   prefix = activeNS.generatePrefix();
   }
   el = doc.createElementNS(nsURI, new StringBuffer().append(prefix).append(":").append(name).toString());
   // The prefix is kept only when it was newly generated, so the new construct declares it exactly
   // once; an in-scope prefix needs no declaration.
   if (!declare) {
   prefix = null;
   }
   }

   // Deduplication of shared objects: the lookup uses the HashMap in the body construct, and null
   // data never matches.
   SOAPConstruct c = bodyConstruct.getConstructForData(data);
   if (c == null) {
   // create Construct
   debug.debug("Creating as new construct");
   baseElement.appendChild(el);
   c = new Construct(message, this, el, cType);
   if (prefix != null) {
   c.setNamespace(prefix, nsURI);
   }
   c.setType(type, typeURI);
   try {
   c.setData(data);
   } catch (DemarshallException e) {
debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message",e);
}
   } else {
   debug.debug("Creating as reference");
TypeInfo ti = null;
   try {
ti = c.getType();
   } catch (DemarshallException e) {
debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message",e);
}
// Kinds must match and types must agree where both are known; && binds tighter than ||, so the URI
// check applies only after the type names are equal. Example: an existing construct typed int
// asked for again as string returns null.
if (cType == ((Construct) c).cType && 
   (type == null || ti == null || ti.getType() == null ||
   type.equals(ti.getType()) && 
   (typeURI == null || ti.getUri() == null || typeURI.equals(ti.getUri())))) {
   // The element is appended only once accepted, so a rejected request leaves the document
   // unchanged.
   baseElement.appendChild(el);
   // create reference
   c = ((Construct) c).createReference(el);
   if (prefix != null) {
   c.setNamespace(prefix, nsURI);
   }
   } else {
   // target Construct has incompatible type of the newly constructed Construct
   return null;
   }
   }

   return c;
   }

   public SOAPConstruct createStruct(String name, String nsURI, 
     String type, String typeURI, Object data) {
   // can only create structs in Structs
   if (cType != CStructure && cType != CArray) {
   // Primitives and references cannot hold children.
   return null;
   }
   return create(name, nsURI, type, typeURI, CStructure, data);
   }

   /**
    * An element node is appended and wrapped; an attribute node is set on this element and the
    * wrapper is this same element; other node types give null.
    */
   public SOAPConstruct createNode(Node node) {
   if (node != null) {
   if (node.getNodeType() == Node.ELEMENT_NODE) {
baseElement.appendChild(node);
   return new Construct(message, this, (Element) node, CPrimitive);
   } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
   baseElement.setAttributeNode((Attr) node);
   return new Construct(message, this, baseElement, CPrimitive);
   } else {
   return null;
   }
   } else {
   // With no node the construct wraps no element at all.
   return new Construct(message, this, null, CPrimitive);
   }
   }

   public SOAPConstruct createArray(String name, String nsURI, 
     String type, String typeURI, Object data) {
   // arrays can only be created in structs and arrays
   if ((cType != CStructure && cType != CArray) || type == null) {
   return null;
   }

   return create(name, nsURI, type, typeURI, CArray, data);
   }

   public SOAPConstruct createPrimitive(String name, String nsURI, 
     String type, String typeURI, String value, Object data) {
   // primitives can only be created in structs and arrays
   if (cType != CStructure && cType != CArray) {
   return null;
   }

   SOAPConstruct c = create(name, nsURI, type, typeURI, CPrimitive, data);
   try {
// A reference carries no text of its own; a null value marks the element xsi:null through
// setValue.
if (c != null && !c.isReference()) {
c.setValue(value);
}
   } catch (DemarshallException e) {
debug.error("SOAPConstruct API violation: DemarshallException not allowed when building message",e);
}

   return c;
   }


   // assumes that an existing element 'el' to host the reference has been created
   protected SOAPConstruct createReference(Element el) {
   if (link != null) {
   // a reference cannot be referenced again
   return null;
   }
   // Makes sure this target has an id and sits under the body; the returned construct is not
   // needed because this object stays the target.
   forceReference();

   // Read after forceReference so that a freshly generated id is present.
   String id = baseElement.getAttribute("id");
   el.setAttribute("href", new StringBuffer().append("#").append(id).toString());
   return new Construct(message, this, el, this);
   }

   // moves a non-independent Construct to the end of the body
   // and leaves a reference to it in its former place;
   // the returned Construct is that reference
   public SOAPConstruct forceReference() {
   if (link != null) {
   // we are a reference already; no sense to call this method
   return this;
   }
   // An existing id is reused; otherwise the body's counter yields ids such as id0, id1, unique
   // within the message.
   String id = baseElement.getAttribute("id");
   if (id.length() == 0) {
   // generate id
   id = bodyConstruct.newId();
   baseElement.setAttribute("id", id);
   }

   // Already under the body, so only the id was needed.
   if (independent) {
   return this;
   }

   debug.debug("Making '"+baseElement.getTagName()+"' independent");
   // make a shallow copy to serve as the reference element
   String pos = getPosition();
   // The shallow clone keeps tag name and namespace but no children, serving as the href element.
   Element e = (Element) baseElement.cloneNode(false);

   // remove all attributes (the id is kept in a local variable)
   NamedNodeMap nnm = e.getAttributes();
   // No increment: the attribute map is live, so removing item 0 shifts the next one to index 0
   // until the map is empty.
   for (int i = 0; i < nnm.getLength(); ) {
   e.removeAttributeNode((Attr) nnm.item(i));
   }
   // declare the namespaces
   activeNS.setDeclaredNamespaces(e);

   e.setAttribute("href", new StringBuffer().append("#").append(id).toString());

   // insert link element in place of cloned element
   ((Construct) parent).baseElement.replaceChild(e, baseElement);

   // move the original element to the body construct
   SOAPConstruct body = message.getBodyConstruct();
   ((Construct) body).baseElement.appendChild(baseElement); // baseElement removed from old parent automatically

   // clean up in namespaces
   activeNS.setNamespacesExcept(body.getNamespaces(), baseElement);

   // drop position
   if (pos != null) {
   baseElement.removeAttributeNS(Constants.SOAPENC_NS, "position");
   }

   independent = true;

   // relink parent
   Construct par = (Construct) parent;
   // The body becomes the parent so later calls treat this construct as independent.
   parent = body;
   // The reference keeps the old parent and links to this construct.
   Construct c = new Construct(message, par, e, this);
   if (pos != null) {
   c.setPosition(pos);
   }
   return c;
   }

   /**
    * Arrays read SOAP-ENC:arrayType, others xsi:type, resolving the prefix; "xsd:int" gives name
    * int with the URI bound to xsd. Without the attribute, an element in the XSD or SOAP-ENC
    * namespace uses its local name, e.g. SOAP-ENC:string gives string.
    */
   public TypeInfo getType() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.getType();
   }

   String t;
   if (cType == CArray) {
   t = baseElement.getAttributeNS(Constants.SOAPENC_NS, "arrayType");
   } else {
   t = baseElement.getAttributeNS(Constants.XSI_NS, "type");
   }

   if (t != null && t.length() != 0) {
   int i = t.indexOf(':');
   if (i != -1) {
   // prefix:name
   return new TypeInfo(
t.substring(i+1), activeNS.getUri(t.substring(0, i)));
   } else {
   // default namespace
   return new TypeInfo(
t, activeNS.getUri(""));
   }
   }

   // try with local namespace
   String uri = baseElement.getNamespaceURI();
   if (uri != null) {
   if (uri.equals(Constants.XSD_NS)) {
   return new TypeInfo(baseElement.getLocalName(), Constants.XSD_NS);
   } else if (uri.equals(Constants.XSD_200010_NS)) {
   return new TypeInfo(baseElement.getLocalName(), Constants.XSD_200010_NS);
   } else if (uri.equals(Constants.SOAPENC_NS)) {
   return new TypeInfo(baseElement.getLocalName(), Constants.SOAPENC_NS);
   }
   }

   // this Construct has no type
   return null;
   }

   /**
    * For arrays the last bracket group is stripped: "int[][2]" gives "int[]", "int[3]" gives
    * "int".
    */
   public String getComponentType() throws DemarshallException {
   String type = getType().getType();
   if (isArray()) {
   int i = type.lastIndexOf('[');
   if (i != -1) {
   return type.substring(0, i);
   }
   }
   return type;
   }

   /**
    * Ignored for a null type or a reference; an empty prefix from getOrCreatePrefix writes the
    * bare name without a colon.
    */
   public void setType(String type, String typeURI) {
   if (type != null && link == null) {
   String typeString;
   if (typeURI == null) {
   typeString = type;
   } else {
   String prefix = activeNS.getOrCreatePrefix(typeURI);
   if (!"".equals(prefix)) {
   prefix = new StringBuffer().append(prefix).append(":").toString();
   }
   typeString = new StringBuffer().append(prefix).append(type).toString();
   }
   if (cType == CArray) {
   baseElement.setAttributeNS(Constants.SOAPENC_NS, "SOAP-ENC:arrayType", typeString);
   } else {
   baseElement.setAttributeNS(Constants.XSI_NS, "xsi:type", typeString);
   }
   }
   }

   public String getPosition() {
   String s = baseElement.getAttributeNS(Constants.SOAPENC_NS, "position");
   return (s != null && s.length() != 0? s : null);
   }

   /**
    * Unlike the other setters this writes even on a reference, which forceReference relies on to
    * put the position onto the reference element.
    */
   public void setPosition(String position) {
   baseElement.setAttributeNS(Constants.SOAPENC_NS, "SOAP-ENC:position", position);
   }

   public String getOffset() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.getOffset();
   }

   String s = baseElement.getAttributeNS(Constants.SOAPENC_NS, "offset");
   return (s != null && s.length() != 0? s : null);
   }

   public void setOffset(String offset) {
   if (link == null)
   baseElement.setAttributeNS(Constants.SOAPENC_NS, "SOAP-ENC:offset", offset);
   }

   /**
    * Only the literal value "true" counts as null.
    */
   public boolean isNull() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.isNull();
   }

   String v = baseElement.getAttributeNS(Constants.XSI_NS, "null");
   return (v == null ? false : v.equals("true"));
   }
   public void setNull() {
   if (link == null)
   baseElement.setAttributeNS(Constants.XSI_NS, "xsi:null", "true");
   }

   public Object getData() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.getData();
   }

return data;
   }
   /**
    * References forward to their target. The first non-null object sticks and is registered in the
    * body, so a later create with the same object yields an href.
    */
   public void setData(Object data) throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   link.setData(data);
   // this construct serves as a reference anyhow
   return;
   }

   if (this.data == null && data != null) {
   this.data = data;
   bodyConstruct.putConstructForData(this, data);
   }
   }

   public String getValue() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.getValue();
   }

   // Arrays have no text value; structures and primitives return the element text.
   if (cType != CArray) {
   return DOM.getElementText(baseElement);
   }
   return null;
   }
   /**
    * A null value sets xsi:null; otherwise only an own primitive gets text, and each call appends
    * another text node.
    */
   public void setValue(String value) {
   if (value == null) {
   setNull();
   } else if (cType == CPrimitive && link == null) {
   baseElement.appendChild(message.getDocument().createTextNode(value));
   }
   }

   public String getNamespacePrefix(String nsURI) {
   return activeNS.getPrefix(nsURI);
   }

   public void setNamespace(String nsPrefix, String nsURI) {
   activeNS.declarePrefix(nsPrefix, nsURI);
   }

   public Namespaces getNamespaces() {
   return activeNS;
   }

   public boolean isReference() throws DemarshallException {
   if (cType == -1) {
   parse();
   }

   return link != null;
   }

   public boolean isArray() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.isArray();
   }

   return cType == CArray;
   }

   /**
    * Elements created without a namespace have no local name, so the tag name is used.
    */
   public String getName() {
   String n = baseElement.getLocalName();
   return (n == null? baseElement.getTagName() : n);
   }

   public Node getNode() {
   return baseElement;
   }

   public String getNamespaceURI() {
   return baseElement.getNamespaceURI();
   }

   /**
    * Returns the first child element whose local name (or tag name) equals name and, when nsURI is
    * given, whose namespace matches; the result is left unparsed.
    */
   public SOAPConstruct getConstructByName(String name, String nsURI)
   throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.getConstructByName(name, nsURI);
   }
   // construct by Element Name
   Node n;
   debug.debug("Searching for element '"+name+"' nsUri='"+nsURI+"'"+" in element '"+baseElement.getTagName()+"'");
   for (n = baseElement.getFirstChild(); n != null; n = n.getNextSibling()) {
   if (n.getNodeType() == Node.ELEMENT_NODE) {
   // element names can be equivalently XML QNames or (nsURI,localName) pairs
   String elName = n.getLocalName();
   if (elName == null) {
   elName = ((Element)n).getTagName();
   }
   if (elName != null && elName.equals(name)) {
   if (nsURI == null || nsURI.equals(n.getNamespaceURI()))
   break;
   }
   }
   }
   if (n != null) {
   return new Construct(message, this, (Element) n, -1);
   } else {
   // the searched for element doesn't exist
   return null;
   }
   }


   public SOAPConstruct getFirstConstruct() throws DemarshallException {
   if (cType == -1) {
   parse();
   }
   if (link != null) {
   return link.getFirstConstruct();
   }

   return getNextConstruct(null);
   }


   /**
    * Steps to this element's next sibling; the sibling shares the same parent, so it inherits the
    * independent flag.
    */
   public SOAPConstruct getNextConstruct() throws DemarshallException {
   Construct c = (Construct) getNextConstruct(baseElement);
   if (c != null) {
   c.independent = independent;
   }
   return c;
   }

   /**
    * With no previous element the first child is returned, owned by this construct; otherwise the
    * next sibling, owned by the parent.
    */
   private SOAPConstruct getNextConstruct(Element n) throws DemarshallException {
   Element e = getNextElement(n);
   if (e != null) {
   if (parent != null && n != null) {
   return new Construct(message, parent, e, -1);
   } else {
   return new Construct(message, this, e, -1);
}
   } else {
   return null;
   }
   }

   /**
    * Skips text, comment and other non-element nodes.
    */
   protected Element getNextElement(Element prev) {
   Node n = prev;
   for (;;) {
   if (n == null) {
   n = baseElement.getFirstChild();
   } else {
   n = n.getNextSibling();
   }
   if (n == null) {
   return null;
   } else if (n.getNodeType() == Node.ELEMENT_NODE) {
   return (Element) n;
   }
   }
   }

   /**
    * Runs once; afterwards cType is no longer -1.
    */
   protected void parse() throws DemarshallException {
   if (cType != -1) {
   return;
   }
   String ref = baseElement.getAttribute("href");
   // Without href, a non-empty arrayType makes an array and anything else a structure, so
   // primitives read from a document are classified as structures.
   if (ref.length() == 0) {
   // this Construct is a Structure or Array
   if (baseElement.getAttributeNS(Constants.SOAPENC_NS, "arrayType") != null && 
!baseElement.getAttributeNS(Constants.SOAPENC_NS, "arrayType").equals("")) {
cType = CArray;
   } else {
   cType = CStructure;
   }
   activeNS.load();
   } else {
   // this Construct is a reference to an independent Struct (inside "message")
   cType = CReference;
   // Only the "#id" form is accepted; "#id3" looks up id3 in the body's id map, falling back to
   // scanning the body's children.
   if (ref.charAt(0) != '#') {
   // only relative references are supported
   throw new DemarshallException("Reference is not relative (href does not contain '#'");
   }
   ref = ref.substring(1);
   link = (Construct) bodyConstruct.getIndependentConstruct(ref);
   if (link == null)
     throw new DemarshallException("Referred construct not found (href='"+ref+"')");
}

   // Body children register their id so that later href lookups hit the map instead of scanning.
   if (parent == bodyConstruct) {
   // we are an independent Construct
   independent = true;

   String id = baseElement.getAttribute("id");
   if (id.length() != 0) {
   bodyConstruct.putConstructForId(this, id);
   }
   }
   }
}
