/*
 * Static header hooks: processIncoming stores the header's text in auth and removes the element
 * from the message, and processOutgoing appends h:name, holding "stamped", to the response header.
 */
package test;

import com.garnetor.dom.DOM;
import com.garnetor.soap.Constants;
import com.garnetor.soap.SOAPMessage;

import org.w3c.dom.Element;

/** Header processor of the test service: takes the auth header in, stamps the response. */
public class Headers {
    public static String auth;

    public static void processIncoming(SOAPMessage msg, Element header, String name, String ns, Object impl) {
        // Without the header auth keeps its earlier value.
        if (header == null) return;
        auth = DOM.getElementText(header);
        // The header is removed after its text is read, so later processing does not see it.
        header.getParentNode().removeChild(header);
    }

    public static void processOutgoing(SOAPMessage msg, String name, String ns, Object impl) {
        Element h = msg.getDocument().createElementNS(ns, "h:" + name);
        h.setAttributeNS(Constants.XMLNS_NS, "xmlns:h", ns);
        h.appendChild(msg.getDocument().createTextNode("stamped"));
        msg.getHeaderElement().appendChild(h);
    }
}
