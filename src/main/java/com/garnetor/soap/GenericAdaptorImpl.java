package com.garnetor.soap;

import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.dom.DOM;
import com.garnetor.dom.DOMWriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Generic Adaptor implementation
 * @see GenericAdaptor
 */
public class GenericAdaptorImpl implements GenericAdaptor {
    /** Debugger class */
    private static Category debug = Category.getInstance("SOAP.Server");

    /** Config path */
    private static final String defaultConfigPath = "GAConfig.xml";

    /** Data */
    private Service service; // service description
    private String serviceUri;
    private String myUrl; // address of this service
    private JavaSerializationRepository serialization;
    private HashMap registry; // implementations, map portname->Implementation
    private HashMap adaptors; // implementation adaptors, map class->IA
    private HeaderProcessorRepository headerRepo; // header processor repository
    private Class defaultBodyConstruct; // default body construct class to use

    private class Implementation {
        public ImplementationAdaptor ia;
        public String address;
        public Implementation(ImplementationAdaptor ia, String addr) {
            this.ia = ia; this.address = addr;
        }
    }

    /**
     * Gets the ID of a given object
     * @param obj The object
     * @throws AdaptorException If some error happens
     * @return The StringPair containing the pair (IA, ID), or null if none found
     */
    public StringPair getIDFor(Object obj) throws AdaptorException {
        Class adaptorNames[] = (Class[])adaptors.keySet().toArray(new Class[0]);
        for(int i = 0; i < adaptorNames.length; i++) {
            debug.debug(adaptorNames[i]);
            ImplementationAdaptor ia = (ImplementationAdaptor)adaptors.get(adaptorNames[i]);
            StringPair iaInfo = ia.adaptsObject(obj, new StringPair());
            if(iaInfo != null) {
                return iaInfo;
            }
        }
        return null;
    }

    /** Sets my address */
    public void setAddress(String x) { myUrl = x; }
    public String getAddress() { return myUrl; }

    /**
     * Handling of SOAP requests from the world, basic SOAP-server entry point!
     * @param in The input stream for the request (SOAP message in text)
     * @param length The content length of the request, 0 or less if unknown
     * @param SOAPAction The SOAPAction HTTP header
     * @param out The output string buffer for the SOAP response, must be always
     * filled !!!
     * @throws AdaptorException If some error happens (and no SOAP response should
     * be returned)
     * @returns Whether the operation succeeded without a fault
     */
    public boolean handleRequest(InputStream in,
                                 int length,
                                 String SOAPAction,
                                 StringBuffer out) throws AdaptorException {
        // build input source
        SOAPMessage message; // request
        Method method; // the called method
        try {
            InputSource source;
            if(length > 0) {
                // read whole stream to byte array
                byte[] array = new byte[length];
                int i;
                for(i = 0; i < length; i++) {
                    int x = in.read();
                    if(x < 0) break;
                    array[i] = (byte)x;
                }
                source = new InputSource(new ByteArrayInputStream(array,0,i));
            } else {
                // just pass the stream
                source = new InputSource(in);
            }

            // parse the document
            Document requestDocument = DOM.loadDocument(source, true);

            // create and parse SOAP message
            message = new SOAPMessage(requestDocument, defaultBodyConstruct);

            // obtain the method
            SOAPBodyConstruct body = message.getBodyConstruct();
            SOAPConstruct first = body.getFirstConstruct();
            String msgName = first.getName();

            // fixup SOAPAction
            if(SOAPAction != null &&
               SOAPAction.startsWith("\"") &&
               SOAPAction.endsWith("\"")) {
                // valid SOAPAction quotes it
                SOAPAction = SOAPAction.substring(1,SOAPAction.length()-1);
            }

            method = service.getMethod(null, msgName, SOAPAction);
        } catch(Exception e) {
            debug.debug("Method reading", e);
            out.append(fault(e));
            return false;
        }

        if(method == null) {
            // This message doesn't belong here
            throw new AdaptorException("This adaptor doesn't handle this message");
        }

        // find the implementation
        String portName = method.getPortName();
        Implementation impl = (Implementation)registry.get(portName);

        if(impl == null) {
            // This message doesn't belong here
            throw new AdaptorException("This adaptor can't find handler for this message");
        }

        // override service name
        String address = impl.address;
        if(SOAPAction != null &&
           SOAPAction.startsWith(Constants.SOAPACTION_INTERFACE_URI)) {
            address = SOAPAction.substring(Constants.SOAPACTION_INTERFACE_URI.length());
        }

        // let the message be processed now
        try {
            // retrieve the target
            Object instance = impl.ia.getTargetInstance(address);

            // process incoming headers
            headerRepo.processIncoming(method, message, instance);

            // parse the request content
            method.parseMessage(message, false);

            // dispatch
            impl.ia.handleRequest(method, address);

            // create return
            message = method.getMessage(defaultBodyConstruct);

            // was non-oneway call
            if(message != null) {
                // in case of success, return SOAP message
                if(!message.isFault()) {
                    headerRepo.processOutgoing(method, message, instance);
                }
                StringWriter os = new StringWriter();
                message.toStream(os);
                out.append(os.toString());
                debug.debug("Returning message:\n"
                            +SimpleXMLFormatter.format(out.toString()));
                return !message.isFault();
            } else {
                // create no output, oneway
                debug.debug("Returning nothing, is oneway");
                return true;
            }
        } catch(Exception e) {
            debug.debug("Method dispatching or creating response", e);
            out.append(fault(e));
            return false;
        }
    }

    /**
     * Constructs a fault from input exception
     * @param e The thrown exception
     * @throws AdaptorException If total meltdown happens (unexpected in this case)
     */
    private String fault(Exception e) throws AdaptorException {
        SOAPMessage msg;
        try {
            msg = new SOAPMessage("SOAP-ENV:Server",
                                  "Exception: "
                                  + e.getClass()
                                  + ": "
                                  + e.getMessage(),
                                  null, null);
        } catch(MessageBuildException exc) {
            throw new AdaptorException("Internal MessageBuildException: "
                                       +exc.getMessage());
        }
        return DOMWriter.toString(msg.getDocument());
    }

    /**
     * Sets up the common state of the Adaptor
     * @param service Service description
     * @param headerProc Header processor repository
     * @param serials Serialization repository
     * @param defaultBody Default body type
     */
    private void configureBase(Service service,
                               HeaderProcessorRepository headerProc,
                               JavaSerializationRepository serials,
                               Class defaultBody) {
        // store default body construct
        defaultBodyConstruct = defaultBody;

        // store header processor repository, or clean one
        if(headerProc != null)
            headerRepo = headerProc;
        else
            headerRepo = new HeaderProcessorRepository();

        // store java serialization repo, or clean one
        if(serials != null)
            serialization = serials;
        else
            serialization = new JavaSerializationRepository();

        // load service
        this.service = service;
        registry = new HashMap();
        adaptors = new HashMap();
    }

    /**
     * Configures the Adaptor to use given services file
     * @param service Service description
     * @param config The XML configuration file of this GenericAdaptor
     * @param headerProc Header processor repository
     * @param serials Serialization repository
     * @param defaultBody Default body type
     * @throws AdaptorException If some error happens
     */
    public void configure(Service service,
                          Element config, // configuration file
                          HeaderProcessorRepository headerProc,
                          JavaSerializationRepository serials,
                          Class defaultBody) throws AdaptorException {
        configureBase(service, headerProc, serials, defaultBody);

        // load all services to their registrars
        try {
            Element serv = DOM.getFirstChildElement(config);
            while(serv != null) {
                addService(serv.getAttribute("portName"),
                           Class.forName(serv.getAttribute("IA")),
                           DOM.getElementText(serv).trim());
                serv = DOM.getNextSiblingElement(serv);
            }
        } catch(ClassNotFoundException e) {
            throw new AdaptorException("Error loading implementation adaptor class: "
                                       +e.getMessage());
        }
    }

    /**
     * Configures the Adaptor to use given services file
     * @param service Service description
     * @param config The configuration array with (portname, classname, configuration)-tuples
     * @param headerProc Header processor repository
     * @param serials Serialization repository
     * @param defaultBody Default body type
     * @throws AdaptorException If some error happens
     */
    public void configure(Service service,
                          PortConfig[] config, // list of port configuration
                          HeaderProcessorRepository headerProc,
                          JavaSerializationRepository serials,
                          Class defaultBody) throws AdaptorException {
        configureBase(service, headerProc, serials, defaultBody);

        // load all services to their registrars
        for(int i = 0; i < config.length; i++) {
            addService(config[i].portName, config[i].iaClass, config[i].iaConfig);
        }
    }

    /**
     * Adds service to my internal description of it
     * @param portName The port name in service
     * @param IA Implementation adaptor to use
     * @param address The address to register the port with in ImplementationAdaptor
     * @throws AdaptorException If some error happens
     */
    private void addService(String portName, Class IA, String address) throws AdaptorException {
        // determine the portName to use
        if(!service.hasPort(portName)) {
            throw new AdaptorException("The service file doesn't contain port "
                                       +portName);
        }

        ImplementationAdaptor ia;

        // test for existence of implementation adaptor, instatiate new one
        // if neccessary
        if(adaptors.containsKey(IA)) {
            // already exists
            ia = (ImplementationAdaptor)adaptors.get(IA);
        } else {
            // dynamically instantiate the instance
            try {
                ia = (ImplementationAdaptor)IA.newInstance();
                ia.setGA(this);
            } catch(Throwable e) {
                throw new AdaptorException("Exception caught while instantiating the Implementation Adaptor "+IA+": "+e.getMessage());
            }
            adaptors.put(IA, ia);
        }

        // add the implementation mapped to the port name
        ia.activateAddress(address, service.getInterfaceID(portName));
        registry.put(portName, new Implementation(ia, address));
    }
}
