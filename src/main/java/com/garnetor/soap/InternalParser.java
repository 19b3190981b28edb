package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each child element of the root is a port and each child of a port is a method, keyed by tag
 * name. Both maps are HashMaps, so a repeated tag name replaces the earlier entry.
 */
public class InternalParser extends Service {
    private Map ports = new HashMap();

    public InternalParser(URL url, Document document, JavaSerializationRepository sr) throws ServiceParsingException {
        super(url, sr);
        Element root = document.getDocumentElement();
	// Only the root tag name is checked. Every child element of the root is then taken as a port,
	// whatever its name.
	if (!root.getTagName().equals("services")) {
            throw new ServiceParsingException("<services> element not found");
        }
        for (Element port = DOM.getFirstChildElement(root); port != null; port = DOM.getNextSiblingElement(port)) {
            Map portMap = new HashMap();
            String portName = port.getTagName();
            for (Element method = DOM.getFirstChildElement(port); method != null; method = DOM.getNextSiblingElement(method)) {
                String methodName = method.getTagName();
                // Removes text, comments and other non-element nodes from the method subtree
                // before the schema is built from it.
                killNonElements(method);
                CrunchedSchema crunchedSchema = new CrunchedSchema(method);
		// A missing address or action attribute gives an empty string here, not null.
		portMap.put(methodName, new MethodInfo(methodName, portName, new String[] { method.getAttribute("address") }, method.getAttribute("action"), crunchedSchema));
            }
            ports.put(portName, portMap);
        }
    }

    /**
     * Recursively removes every child that is not an element. The next sibling
     * is read before removal, because a removed node no longer links to its siblings.
     */
    private void killNonElements(Element element) {
        if (element != null) {
            Node n = element.getFirstChild();
            while (n != null) {
                Node next = n.getNextSibling();
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    element.removeChild(n);
                } else {
                    killNonElements((Element)n);
                }
                n = next;
            }
        }
    }

    /**
     * Create local Method representation for the given request.
     * @param portName Port name specified in URL or null if not present; all ports are searched then.
     * @param name Method name.
     * @param SOAPAction Value of the SOAPAction header.
     * @see Method
     */
    public Method getMethod(String portName, String name, String SOAPAction) {
        // Ports are tried in HashMap key order. When several ports share a method name, which one
        // is returned is not fixed.
        if (portName == null) {
            String ports[] = getPorts();
            for (int i = 0; i < ports.length; i++) {
                Method m;
                if ((m = getMethod(ports[i], name, SOAPAction)) != null) {
                    return m;
                }
            }
            return null;
        }
        Map methods = (Map)ports.get(portName);
        if (methods != null) {
            MethodInfo mi = (MethodInfo)methods.get(name);
            if (mi != null) {
                // A new Method is built on every call, so parameter values from one call never
                // reach another.
                return new Method(mi, sr);
            }
        }
        return null;
    }

    public boolean hasPort(String portName) {
        return ports.containsKey(portName);
    }

    /**
     * Retrieve list of ports provided by this service. You can
     * use getMethod() method with any of returned names to get
     * local method representation for particular method.
     * @see Method
     */
    public String[] getPorts() {
        return (String[])ports.keySet().toArray(new String[0]);
    }

    public String[] getPortMethods(String portName) {
        Map methods = (Map)ports.get(portName);
        if (methods != null) {
            Collection valuesCol = methods.values();
            Iterator valuesIt = valuesCol.iterator();
            String result[] = new String[valuesCol.size()];
            int i = 0;
            while (valuesIt.hasNext()) {
                MethodInfo mi = (MethodInfo)valuesIt.next();
                // Entries read "name:action", in map order.
                result[i] = mi.methodName + ":" + mi.soapAction;
                i++;
            }
            return result;
        }
        return new String[0];
    }

    public String getInterfaceID(String portName) {
        return "#" + portName;
    }

}
