/*
 * Turns a CalcException into a c:CalcException element in urn:calc inside a fault detail, with the
 * message as its text, and turns that element back into an exception.
 */
package test;

import com.garnetor.dom.DOM;
import com.garnetor.soap.Constants;
import com.garnetor.soap.JavaDeserializer;
import com.garnetor.soap.JavaSerializer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The custom exception serializer of the test service (serializers.xml). */
public class CalcExceptionSerializer implements JavaSerializer, JavaDeserializer {
    public Node serialize(Object value, Element detail, String qname) {
        Element e = detail.getOwnerDocument().createElementNS("urn:calc", "c:CalcException");
        // The prefix c is declared on the element itself so it stays bound wherever the detail is
        // written.
        e.setAttributeNS(Constants.XMLNS_NS, "xmlns:c", "urn:calc");
        e.appendChild(detail.getOwnerDocument().createTextNode(((Throwable) value).getMessage()));
        detail.appendChild(e);
        // The detail element is returned, not the new child.
        return detail;
    }

    public Class[] getSerializationSourcesFor(String qname) {
        return new Class[] { CalcException.class };
    }

    public Object deserialize(Node elt, String qname) {
        // The element's text becomes the message, which reverses serialize.
        return new CalcException(DOM.getElementText((Element) elt));
    }

    public Class deserializeToType(String qname) {
        return CalcException.class;
    }
}
