package com.garnetor.soap;

import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;
import com.garnetor.soap.soapenc.BodyConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A SOAP 1.1 envelope: optional Header, and a Body handled by a body construct, or a Fault.
 */
public class SOAPMessage {
	private static Category debug = Category.getInstance("SOAP.Message");

	/** The body construct class used when none is given. */
	public static Class defaultBodyConstruct = BodyConstruct.class;

	private Document document;
	private Element envelope;
	private Element body;
	private Namespaces envelopeNS;
	private SOAPBodyConstruct bodyConstruct;

	/**
	 * A new, empty message.
	 * @param bodyClass the body construct class, null for the default one
	 */
	public SOAPMessage(Class bodyClass) throws MessageBuildException {
		document = DOM.newDocument();
		envelope = document.createElementNS(Constants.SOAPENV_NS, "SOAP-ENV:Envelope");
		document.appendChild(envelope);
		envelopeNS = new Namespaces(null, envelope);
		envelopeNS.declarePrefix("SOAP-ENV", Constants.SOAPENV_NS);
		body = document.createElementNS(Constants.SOAPENV_NS, "SOAP-ENV:Body");
		envelope.appendChild(body);
		bodyConstruct = newBodyConstruct(bodyClass);
		bodyConstruct.init(this, envelopeNS, body);
	}

	/**
	 * A received message.
	 */
	public SOAPMessage(Document doc, Class bodyClass) throws MessageBuildException {
		document = doc;
		envelope = doc.getDocumentElement();
		if (!DOM.isElement(envelope, "Envelope", Constants.SOAPENV_NS)) {
			throw new MessageBuildException("Root element is not a SOAP Envelope");
		}
		envelopeNS = new Namespaces(null, envelope);
		envelopeNS.load();
		body = DOM.getMatchingChild(envelope, "Body", Constants.SOAPENV_NS);
		if (body == null) {
			throw new MessageBuildException("SOAP Envelope has no Body");
		}
		bodyConstruct = newBodyConstruct(bodyClass);
		bodyConstruct.load(this, envelopeNS, body);
	}

	/**
	 * A fault message.
	 * @param detail the detail element (or an element to put into a new detail), can be null
	 */
	public SOAPMessage(String faultCode, String faultString, String faultActor, Element detail) throws MessageBuildException {
		this(null);
		Element fault = document.createElementNS(Constants.SOAPENV_NS, "SOAP-ENV:Fault");
		body.appendChild(fault);
		addText(fault, "faultcode", faultCode);
		addText(fault, "faultstring", faultString);
		if (faultActor != null) addText(fault, "faultactor", faultActor);
		if (detail != null) {
			Element d = (Element) document.importNode(detail, true);
			if (!"detail".equals(d.getLocalName() == null ? d.getTagName() : d.getLocalName())) {
				Element wrapper = document.createElement("detail");
				wrapper.appendChild(d);
				d = wrapper;
			}
			fault.appendChild(d);
		}
	}

	private void addText(Element parent, String name, String text) {
		Element el = document.createElement(name);
		el.appendChild(document.createTextNode(text == null ? "" : text));
		parent.appendChild(el);
	}

	private static SOAPBodyConstruct newBodyConstruct(Class bodyClass) throws MessageBuildException {
		if (bodyClass == null) bodyClass = defaultBodyConstruct;
		try {
			return (SOAPBodyConstruct) bodyClass.newInstance();
		} catch (Exception e) {
			throw new MessageBuildException("Cannot create body construct " + bodyClass.getName() + ": " + e);
		}
	}

	/**
	 * Reads a message from a stream.
	 */
	public static SOAPMessage parse(InputStream in, Class bodyClass) throws IOException, DemarshallException, MessageBuildException {
		Document doc;
		try {
			doc = DOM.loadDocument(new InputSource(in), true);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			debug.debug("Parsing message", e);
			throw new DemarshallException("Cannot parse SOAP message: " + e.getMessage());
		}
		return new SOAPMessage(doc, bodyClass);
	}

	public Document getDocument() {
		return document;
	}

	public SOAPBodyConstruct getBodyConstruct() {
		return bodyConstruct;
	}

	public void toStream(Writer out) throws IOException {
		out.write(DOMWriter.toString(document));
		out.flush();
	}

	private Element getFault() {
		Element first = DOM.getFirstChildElement(body);
		return first != null && DOM.isElement(first, "Fault", Constants.SOAPENV_NS) ? first : null;
	}

	public boolean isFault() {
		return getFault() != null;
	}

	/**
	 * The detail element of a fault, or null.
	 */
	public Element getFaultDetail() {
		Element fault = getFault();
		return fault == null ? null : DOM.getMatchingChild(fault, "detail");
	}

	/**
	 * The Header element; created (before the Body) when the message has none.
	 */
	public Element getHeaderElement() {
		Element header = DOM.getMatchingChild(envelope, "Header", Constants.SOAPENV_NS);
		if (header == null) {
			header = document.createElementNS(Constants.SOAPENV_NS, "SOAP-ENV:Header");
			envelope.insertBefore(header, body);
		}
		return header;
	}

	public Element getFirstHeaderMember() {
		Element header = DOM.getMatchingChild(envelope, "Header", Constants.SOAPENV_NS);
		return header == null ? null : DOM.getFirstChildElement(header);
	}

	public Element getNextHeaderMember(Element member) {
		return DOM.getNextSiblingElement(member);
	}

	/**
	 * The first header entry of the name in the namespace (any namespace when null), or null.
	 */
	public Element getHeaderMember(String name, String nsUri) {
		for (Element el = getFirstHeaderMember(); el != null; el = getNextHeaderMember(el)) {
			if (DOM.isElement(el, name, nsUri)) return el;
		}
		return null;
	}

	/**
	 * Refuses a header entry meant for this node with mustUnderstand="1" that is still in the
	 * Header, that is, that no processor took out.
	 */
	public void checkHeaders() throws HeaderProcessingException {
		for (Element el = getFirstHeaderMember(); el != null; el = getNextHeaderMember(el)) {
			String actor = el.getAttributeNS(Constants.SOAPENV_NS, "actor");
			if ("1".equals(el.getAttributeNS(Constants.SOAPENV_NS, "mustUnderstand"))
				&& (actor.length() == 0 || actor.equals(Constants.NEXT_ACTOR_URI))) {
				throw new HeaderProcessingException("Header entry " + el.getTagName() + " must be understood but was not processed");
			}
		}
	}
}
