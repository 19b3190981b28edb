package com.garnetor.soap.soapenc;

import com.garnetor.soap.Constants;
import com.garnetor.soap.DemarshallException;
import com.garnetor.soap.Namespaces;
import com.garnetor.soap.SOAPBodyConstruct;
import com.garnetor.soap.SOAPConstruct;
import com.garnetor.soap.SOAPMessage;
import com.garnetor.soap.TypeInfo;

import java.util.HashMap;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP body element, acting as a structure that holds the method element and every independent
 * element; it also keeps the lookup tables used to share constructs by data and to resolve href
 * ids.
 */
public class BodyConstruct extends Construct implements SOAPBodyConstruct {

   private static Category debug = Category.getInstance("SoapEnc");
   
   // Algorithms to speed-up parsing
   // map from data=(Object) to independent Construct elements
   private Map dataToConstruct = new HashMap();
   // map from ids into elements, speeding-up lookups by ids
   private Map idToConstruct = new HashMap();
   // for generating different ids
   private int idNumber = 0;

public void init(SOAPMessage msg, Namespaces upperNS, Element el) {
   initConstruct(msg, upperNS, el);
   // declare encoding namespace
   activeNS.declarePrefix("SOAP-ENC", Constants.SOAPENC_NS);
   activeNS.declarePrefix("xsi", Constants.XSI_NS);
   activeNS.declarePrefix("xsd", Constants.XSD_NS);
   // Marks the whole body as SOAP-encoded; only done when building a new message, not when loading
   // one.
   el.setAttributeNS(Constants.SOAPENV_NS, "SOAP-ENV:encodingStyle", Constants.SOAPENC_STYLE);
   }

public void load(SOAPMessage msg, Namespaces attachedNS, Element el) {
   initConstruct(msg, attachedNS, el);
   // Reads the namespace declarations already present on the loaded element instead of declaring
   // new ones.
   activeNS.load();
   }

private void initConstruct(SOAPMessage msg, Namespaces attachedNS, Element el) {
   // the body acts as a structure holding the method and the independent elements
   initConstruct(msg, null, el, CStructure);
   // Points the body at itself whatever the message returns for its body construct at this moment.
   bodyConstruct = this;
   // Replaces the namespaces built from a null parent so the body inherits the envelope's
   // declarations.
   activeNS = new Namespaces(attachedNS, el);

   }

   // the name of the method is used as the name of the message XML element
   public SOAPConstruct createMethod(String name, String nsURI) {
   return createStruct(name, nsURI, null, null, null);
   }

   public SOAPConstruct createStruct(String name, String nsURI, 
     String type, String typeURI, Object data) {
   Construct c = (Construct) super.createStruct(name, nsURI, type, typeURI, data);
   // Direct children of the body are independent, so forceReference on them only assigns an id and
   // never moves them.
   if (c != null) c.independent = true;
   return c;
   }

   public SOAPConstruct createArray(String name, String nsURI, 
     String type, String typeURI, Object data) {
   Construct c = (Construct) super.createArray(name, nsURI, type, typeURI, data);
   if (c != null) c.independent = true;
   return c;
   }

   public SOAPConstruct createPrimitive(String name, String nsURI, 
     String type, String typeURI, String value, Object data) {
   Construct c = (Construct) super.createPrimitive(name, nsURI, type, typeURI, value, data);
   if (c != null) c.independent = true;
   return c;
   }

   public SOAPConstruct createReference(Element el) {
   // Null means no reference can be made to the body itself.
   return null; // cannot reference the top-level construct; invalid
   }

   // ----- //

   // method creation has no type
   public TypeInfo getType() {
   return null;
   }
   public void setType(String type, String typeURI) {
   }

   // method creation has no position
   public String getPosition() {
   return null;
   }
   public void setPosition(String position) {
   }

   // method creation has no offset
   public String getOffset() {
   return null;
   }
   public void setOffset(String offset) {
   }

   // method creation does not demarshall
   public Object getData() {
   return null;
   }
   public void setData(Object data) {
   }

   // method creation does not parse primitives
   public String getValue() {
   return null;
   }
   public void setValue(String value) {
   }

   // this construct has existing element to attach to
   protected void parse() throws DemarshallException {
   }

   SOAPConstruct getConstructForData(Object data) {
   // Null data is never registered, so constructs without data are always created anew rather than
   // shared.
   if (data != null)
   return (SOAPConstruct) dataToConstruct.get(data);
   return null;
   }

   void putConstructForData(SOAPConstruct c, Object data) {
   if (data != null)
   dataToConstruct.put(data, c);
   }

   SOAPConstruct getConstructForId(String id) {
   return (SOAPConstruct) idToConstruct.get(id);
   }

   void putConstructForId(SOAPConstruct c, String id) {
   idToConstruct.put(id, c);
   }

   SOAPConstruct getIndependentConstruct(String id) throws DemarshallException {
   SOAPConstruct c = getConstructForId(id);
   if (c == null) {
   // Ids are registered only when a construct is parsed, so an id not yet seen is searched among
   // direct body children.
   for (Node n = baseElement.getFirstChild(); n != null; n = n.getNextSibling()) {
   if (n.getNodeType() == Node.ELEMENT_NODE &&
   // the namespace of the element is not taken into account here
   ((Element) n).getAttribute("id").equals(id)) {
   // The match is returned unparsed (type -1) and is not registered until it is parsed.
   return new Construct(message, this, (Element) n, -1);
   }
   }
throw new DemarshallException("Independent element with ID '"+id+"' not found");
}
   return c;
   }

   // ids only need to be unique within one message
   String newId() {
   // Yields "id0", "id1", and so on, counting per body.
   return new StringBuffer().append("id").append(idNumber++).toString();
   }

   }
