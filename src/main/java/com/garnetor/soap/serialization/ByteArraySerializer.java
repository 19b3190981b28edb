/*
 * Converts byte arrays to and from the text of a SOAP-ENC:base64 element. Serializing marks the
 * given element with xsi:type and appends the encoded text, or marks it xsi:null for a null value.
 * Deserializing decodes the element's trimmed text. Any qname maps to byte[].
 */
package com.garnetor.soap.serialization;

import com.garnetor.dom.DOM;
import com.garnetor.soap.Constants;
import com.garnetor.soap.JavaDeserializer;
import com.garnetor.soap.JavaSerializationException;
import com.garnetor.soap.JavaSerializer;

import java.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP-ENC:base64 values as byte[].
 */
public class ByteArraySerializer implements JavaSerializer, JavaDeserializer {

	public Node serialize(Object value, Element pnode, String qname) throws JavaSerializationException {
		if (value == null) {
			// A null value is sent as xsi:null="true" with no text, and no xsi:type is set.
			pnode.setAttributeNS(Constants.XSI_NS, "xsi:null", "true");
			return pnode;
		}
		if (!(value instanceof byte[])) {
			throw new JavaSerializationException("base64 value must be byte[], not " + value.getClass().getName());
		}
		pnode.setAttributeNS(Constants.XSI_NS, "xsi:type", "SOAP-ENC:base64");
		// The basic encoder writes one unbroken line, for example {1, 2, 3} as "AQID".
		pnode.appendChild(pnode.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString((byte[]) value)));
		return pnode;
	}

	public Class[] getSerializationSourcesFor(String qname) {
		return new Class[] { byte[].class };
	}

	public Object deserialize(Node elt, String qname) throws JavaSerializationException {
		try {
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet, so wrapped text from other senders decodes. Padding or length errors raise
			// IllegalArgumentException.
			return Base64.getMimeDecoder().decode(DOM.getElementText((Element) elt).trim());
		} catch (IllegalArgumentException e) {
			throw new JavaSerializationException("Invalid base64 value: " + e.getMessage());
		}
	}

	public Class deserializeToType(String qname) {
		return byte[].class;
	}
}
