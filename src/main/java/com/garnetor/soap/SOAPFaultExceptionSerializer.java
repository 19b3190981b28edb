/*
 * Writes an exception without a custom serializer into a detail element holding its class name and
 * message, and reads that form back as a SOAPApplicationException on the stub side. serialize and
 * getStubException use the same namespace and child names, so a detail written by one is
 * recognised by the other.
 */
package com.garnetor.soap;

import com.garnetor.dom.DOM;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The fault detail of an exception that has no custom exception serializer:
 * &lt;detail&gt;&lt;e:exception xmlns:e="..."&gt;&lt;e:class/&gt;&lt;e:message/&gt;&lt;/e:exception&gt;&lt;/detail&gt;
 * in Constants.GARNETOR_EXCEPTION_NAMESPACE_URI.
 */
public class SOAPFaultExceptionSerializer {

	public static Element serialize(Throwable exc) {
		String ns = Constants.GARNETOR_EXCEPTION_NAMESPACE_URI;
		Document doc = DOM.newDocument();
		Element detail = doc.createElement("detail");
		Element e = doc.createElementNS(ns, "e:exception");
		// The xmlns:e attribute is set explicitly because DOMWriter writes names as they stand and
		// declares no namespace itself.
		e.setAttributeNS(Constants.XMLNS_NS, "xmlns:e", ns);
		detail.appendChild(e);
		Element cls = doc.createElementNS(ns, "e:class");
		cls.appendChild(doc.createTextNode(exc.getClass().getName()));
		e.appendChild(cls);
		// A null message leaves the message element out. getStubException then passes null.
		if (exc.getMessage() != null) {
			Element msg = doc.createElementNS(ns, "e:message");
			msg.appendChild(doc.createTextNode(exc.getMessage()));
			e.appendChild(msg);
		}
		return detail;
	}

	/**
	 * The SOAPApplicationException for such a fault detail, or null.
	 */
	public static Throwable getStubException(Element detail) {
		String ns = Constants.GARNETOR_EXCEPTION_NAMESPACE_URI;
		Element e = detail == null ? null : DOM.getMatchingChild(detail, "exception", ns);
		Element cls = e == null ? null : DOM.getMatchingChild(e, "class", ns);
		// Gives null when there is no detail, no exception child, or no class child.
		if (cls == null) return null;
		Element msg = DOM.getMatchingChild(e, "message", ns);
		// A missing message yields text such as "java.io.IOException: null" through the
		// SOAPApplicationException constructor.
		return new SOAPApplicationException(DOM.getElementText(cls), msg == null ? null : DOM.getElementText(msg));
	}
}
