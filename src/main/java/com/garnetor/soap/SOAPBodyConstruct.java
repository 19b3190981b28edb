package com.garnetor.soap;

import org.w3c.dom.Element;

/**
 * The construct of the SOAP Body element; holds the method element.
 */
public interface SOAPBodyConstruct extends SOAPConstruct {
	SOAPConstruct createMethod(String name, String nsURI);
	/** Joins a new message's body element. */
	void init(SOAPMessage msg, Namespaces upperNS, Element el);
	/** Joins a received message's body element. */
	void load(SOAPMessage msg, Namespaces upperNS, Element el);
}
