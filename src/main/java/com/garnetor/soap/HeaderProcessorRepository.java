package com.garnetor.soap;

import com.garnetor.dom.DOM;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Repository of header processors (classes implementing them)
 */
public class HeaderProcessorRepository {
    /** Debugger class */
    private static Category debug = Category.getInstance("SOAP.HPRepo");

    /** Set: <header name, <header NS, <port name, <service name, processor name>>>> */
    private Map headers = new HashMap();

    /** Mapping processor names to java.lang.reflect.Method objects */
    private Map outProcessors = new Hashtable();
    private Map inProcessors = new Hashtable();

    // Argument classes for incoming processors
    private static Class[] inProcessorParamTypes = {
        SOAPMessage.class,
        Element.class,
        String.class,
        String.class,
        Object.class };

    // Argument classes for outgoing processors
    private static Class[] outProcessorParamTypes = {
        SOAPMessage.class,
        String.class,
        String.class,
        Object.class };

    /**
     * Creates an empty header processor repository
     */
    public HeaderProcessorRepository() {
    }

    /**
     * Creates a header processor repository from DOM Element
     */
    public HeaderProcessorRepository(Element config) {
        load(config);
    }

    /**
     * Creates a header processor repository from XML file
     */
    public HeaderProcessorRepository(String configUri) {
        load(configUri);
    }

    /**
     * Loads or reloads setup from XML file
     * @param uri The URI of the config file
     */
    public void load(String uri) {
        try {
            if(uri == null) return;
            load(DOM.loadDocument(uri, true).getDocumentElement());
        } catch(Exception e) {
            debug.debug("Error reading config file: "+e.getClass()+": "+e.getMessage());
        }
    }

    /**
     * Loads or reloads setup from DOM element
     * @param config The element, whose children contain the entries
     */
    public synchronized void load(Element config) {
        // check for empty element
        if(config == null) return;
        debug.debug("Creating header processor repository from DOM");
        // parse the document
        for(Element port = DOM.getFirstChildElement(config); port != null; port = DOM.getNextSiblingElement(port)) {
            if(!port.getTagName().equals("port")) continue; // skip
            String portName = port.getAttribute("name");
            if(portName.length() == 0) portName = null;
            for(Element service = DOM.getFirstChildElement(port); service != null; service = DOM.getNextSiblingElement(service)) {
                if(!service.getTagName().equals("service")) continue; // skip
                String serviceName = service.getAttribute("name");
                if(serviceName.length() == 0) serviceName = null;
                for(Element processor = DOM.getFirstChildElement(service); processor != null; processor = DOM.getNextSiblingElement(processor)) {
                    if(!processor.getTagName().equals("processor")) continue; // skip
                    String processorName = processor.getAttribute("name");
                    String headerName = processor.getAttribute("header");
                    String headerNS = processor.getAttribute("headerNS");
                    if(headerNS.length() == 0) headerNS = null;
                    registerProcessor(headerName,headerNS,portName,serviceName,processorName);
                }
            }
        }
    }

    /**
     * Stores the setup from this class into DOM element
     * @param root The element, which children will contain the entries
     */
    public synchronized void store(Element root) {
        debug.debug("Storing header processor repository to DOM");
        Document document = root.getOwnerDocument();

        // reconstruct the original tree structure
        Map portMap = new HashMap(); // map<port, map<service, list<{header,headerNS,processor}>>>
        for(Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();

            for(Iterator j = ((Map)e.getValue()).entrySet().iterator(); j.hasNext(); ) {
                Map.Entry e2 = (Map.Entry)j.next();

                for(Iterator k = ((Map)e2.getValue()).entrySet().iterator(); k.hasNext(); ) {
                    Map.Entry e3 = (Map.Entry)k.next();

                    for(Iterator l = ((Map)e3.getValue()).entrySet().iterator(); l.hasNext(); ) {
                        Map.Entry e4 = (Map.Entry)l.next();

                        // add item
                        // see if map for port exists
                        Map serviceMap = (Map)portMap.get(e3.getKey());
                        if(serviceMap == null) {
                            portMap.put(e3.getKey(), serviceMap = new HashMap());
                        }
                        // see if service exists
                        List processorList = (List)serviceMap.get(e4.getKey());
                        if(processorList == null) {
                            serviceMap.put(e4.getKey(), processorList = new ArrayList());
                        }
                        // add
                        processorList.add(new String[] {(String)e.getKey(), (String)e2.getKey(), (String)e4.getValue()});
                    }
                }
            }
        }

        // convert the structure to DOM tree
        for(Iterator i = portMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e0 = (Map.Entry)i.next();
            Element element0 = document.createElement("port");
            if(e0.getKey() != null) {
                element0.setAttribute("name", (String)e0.getKey());
            }
            root.appendChild(element0);

            for(Iterator j = ((Map)e0.getValue()).entrySet().iterator(); j.hasNext(); ) {
                Map.Entry e1 = (Map.Entry)j.next();
                Element element1 = document.createElement("service");
                if(e1.getKey() != null) {
                    element1.setAttribute("name", (String)e1.getKey());
                }
                element0.appendChild(element1);

                List processorList = (List)e1.getValue();
                for(int k = 0; k < processorList.size(); k++) {
                    String[] val = (String[])processorList.get(k);
                    Element element2 = document.createElement("processor");
                    element2.setAttribute("name", val[2]);
                    element2.setAttribute("header", val[0]);
                    if(val[1] != null) {
                        element2.setAttribute("headerNS", val[1]);
                    }
                    element1.appendChild(element2);
                }
            }
        }
    }

    /**
     * Registers header processor for any port and service
     * @param headerName The name of the header to process
     * @param headerNS The namespace of the header to process
     * @param processor The class name of the processor
     */
    public void registerProcessor(String headerName, String headerNS, String processor) {
        registerProcessor(headerName,headerNS,null,null,processor);
    }

    /**
     * Registers header processor for specified port and service
     * @param headerName The name of the header to process
     * @param headerNS The namespace of the header to process
     * @param port The port for which the header is used
     * @param serviceName The service for which the header is used
     * @param processor The class name of the processor
     */
    public synchronized void registerProcessor(String headerName,
                                               String headerNS,
                                               String port,
                                               String serviceName,
                                               String processor) {
        debug.debug("Registering header processor: header='"+headerName+"' NS='"+headerNS+"' port='"+port+"' service='"+serviceName+"' processor='"+processor+"'");
        // obtain header namespace map
        Map headerNSMap = (Map)headers.get(headerName);
        if(headerNSMap == null) {
            headers.put(headerName, headerNSMap = new HashMap());
        }

        // obtain port map
        Map portMap = (Map)headerNSMap.get(headerNS);
        if(portMap == null) {
            headerNSMap.put(headerNS, portMap = new HashMap());
        }

        // obtain service map
        Map serviceMap = (Map)portMap.get(port);
        if(serviceMap == null) {
            portMap.put(port, serviceMap = new HashMap());
        }

        // set processor
        serviceMap.put(serviceName, processor);
    }

    /**
     * Obtains processor for given conditions
     * @param headerName The name of the header to process
     * @param headerNS The namespace of the header to process
     * @param port The port for which the header is used
     * @param serviceName The service for which the header is used
     * @return The header processor or null if none found
     */
    public synchronized String getProcessor(String headerName,
                                            String headerNS,
                                            String port,
                                            String serviceName) {
        debug.debug("Looking for header processor: header='"+headerName+"' NS='"+headerNS+"' port='"+port+"' service='"+serviceName+"'");
        String result = null;
        // Try to get match / repeat more generally if didn't succeed
        Map headerNSMap = (Map)headers.get(headerName);
        if(headerNSMap != null) {
            Map portMap = (Map)headerNSMap.get(headerNS);
            if(portMap != null) {
                Map serviceMap = (Map)portMap.get(port);
                if(serviceMap != null) {
                    result = (String)serviceMap.get(serviceName);
                }
            }
        }

        if(result == null) {
            // try more general
            if(serviceName != null) result = getProcessor(headerName,headerNS,port,null);
            else if(port != null)     result = getProcessor(headerName,headerNS,null,null);
        }

        debug.debug("Result is '"+result+"'");

        return result;
    }

    /**
     * Processes incoming SOAP header block
     * @throw HeaderProcessingException If the header structure/content is not understood by the processor
     * @throw DemarshallException If the incoming header is badly formed
     */
    public void processIncoming(Method method, SOAPMessage msg, Object inst) throws HeaderProcessingException, DemarshallException {
        debug.debug("Processing incoming message headers");
        String serviceName = method.getName();
        String portName = method.getPortName();

        // set some of the parameters
        Object params[] = new Object[] {msg, null, null, null, inst};

        // process incoming explicitly requested headers
        String[] reqHeaders = method.getRequestHeaders();
        for(int i = 0; i < reqHeaders.length; i+= 2) {
            // just allow null headers for requested headers
            params[1] = msg.getHeaderMember(reqHeaders[i],reqHeaders[i+1]);
            params[2] = reqHeaders[i];
            params[3] = reqHeaders[i+1];
            invokeProcessor(getProcessor(reqHeaders[i], reqHeaders[i+1], portName, serviceName), params, false);
        }

        // find the headers
        Element hdr, hdrElement = msg.getHeaderElement();
        Map notProcessed = new HashMap();
        while(true) {
            // obtain not processed header
            hdr = msg.getFirstHeaderMember();
            while(hdr != null && notProcessed.containsKey(hdr)) {
                hdr = msg.getNextHeaderMember(hdr);
            }
            if(hdr == null) break;

            // synchronously process
            String lname = hdr.getLocalName();
            String nsname = hdr.getNamespaceURI();
            params[1] = hdr;
            params[2] = lname;
            params[3] = nsname;
            invokeProcessor(getProcessor(lname, nsname, portName, serviceName), params, false);
            if(hdr.getParentNode() == hdrElement) {
                // this header is not processed yet, mark it not-processed
                notProcessed.put(hdr,null);
            }
        }

        // check headers that are mustUnderstand - maybe an error
        msg.checkHeaders();
    }

    /**
     * Processes outgoing SOAP header block
     * @throw HeaderProcessingException If the header structure/content is not understood by the processor
     * @throw DemarshallException If the incoming header is badly formed
     */
    public void processOutgoing(Method method, SOAPMessage msg, Object inst) throws HeaderProcessingException, DemarshallException {
        debug.debug("Processing outgoing message headers");
        String serviceName = method.getName();
        String portName = method.getPortName();

        // set some of the parameters
        Object params[] = new Object[] {msg, null, null, inst};

        // process outgoing explicitly requested headers
        String[] respHeaders = method.getResponseHeaders();
        for(int i = 0; i < respHeaders.length; i+= 2) {
            params[1] = respHeaders[i];
            params[2] = respHeaders[i+1];
            invokeProcessor(getProcessor(respHeaders[i], respHeaders[i+1], portName, serviceName), params, true);
        }
    }

    private void invokeProcessor(String processor, Object[] params, boolean out) throws HeaderProcessingException
                                                                                        , DemarshallException {
        // check for empty processor
        if(processor == null) {
            return;
        }

        // invoke the processor method
        debug.debug("Invoking "+(out? "OUT":"IN")+" processor "+processor);

        // obtain or load processor method
        Map map = out? outProcessors : inProcessors;
        Class[] paramTypes = out? outProcessorParamTypes : inProcessorParamTypes;

        java.lang.reflect.Method m = (java.lang.reflect.Method)map.get(processor);
        if(m == null) {
            // try to load the processor
            try {
                m = Class.forName(processor).getMethod(out? "processOutgoing" : "processIncoming", paramTypes);
                map.put(processor, m);
            } catch(Exception e) {
                debug.debug("Cannot find processor: "+e.getClass()+": "+e.getMessage());
                throw new HeaderProcessingException("Cannot find header processor "+processor+": "+e);
            }
        }

        // maybe found processor
        if(m != null) {
            try {
                m.invoke(null,params);
            } catch(InvocationTargetException e) {
                debug.debug("Processor threw exception: "+e.getClass()+": "+e.getMessage());
                Throwable t = e.getTargetException();
                if(t instanceof HeaderProcessingException) {
                    throw (HeaderProcessingException)t;
                } else if(t instanceof DemarshallException) {
                    throw (DemarshallException)t;
                }
                debug.error("Header processor threw unexpected exception",e);
                throw new HeaderProcessingException("Header processor error: "+t.getClass()+": "+t.getMessage());
            } catch(Exception e) {
                debug.debug("Error invoking processor: "+e.getClass()+": "+e.getMessage());
                throw new HeaderProcessingException("Cannot invoke header processor "+processor+": "+e);
            }
        }
    }
}
