package com.garnetor.soap;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Generic adaptor responsible for handling transport properties of SOAP
 * messages. 
 * <p>
 * In most cases, adaptor should receive input streams for each
 * incoming transport packet and create output streams for returning
 * values. In general case, the adaptor is also capable of
 * storing/retrieving information in any different form.
 */
public interface GenericAdaptor {

	/**
	 * Performs adaptor initialization using interface definition records.
	 *
	 * @param service service to be served by the adaptor. May be <code>null</code>.
	 * @param iaConfig contains adaptor configuration data returned by the
	 * generated interface descriptor's method <code>getIAConfig</code>.
	 * @param register contains information about headers processed by
	 * application headers. This information is used to differentiate in
	 * headers processed in application and adaptor level. Note that both
	 * parameters <code>service</code> and <code>iaConfig</code> can be 
	 * <code>null</code>, however if <code>iaConfig</code>
	 * is <code>null</code> and <code>service</code> is not <code>null</code>,
	 * exception should be thrown.
	 * @param javaSerializations client supported Java serialization/compression standart
	 * @param defaultBody class of the body construct of the messages built
	 * @throws AdaptorException thrown in case of error.
	 */
	void configure(Service service, Element iaConfig, 
		HeaderProcessorRepository register,
		JavaSerializationRepository javaSerializations,
		Class defaultBody
	) throws AdaptorException;

	/**
	 * Performs multi-adaptor initialization when generic adaptor serves as system library.
	 * @param ports configuration data
	 */
	void configure (
			Service service,
			PortConfig[] ports,
			HeaderProcessorRepository register,
			JavaSerializationRepository javaSerializations,
			Class defaultBody
	) throws AdaptorException;
	
	/**
	 * Returns interface ID for the requested object to make it
	 * available for SOAP clients.
	 * @param o object for which the ID is requested.
	 * @throws AdaptorException during an attempt to register a
	 * foreign object or informing client synchronously about errors.
	 */
	StringPair getIDFor (Object o) throws AdaptorException;

        /**
         * Configuration of a single port.
         */
        public class PortConfig {
          public PortConfig() { }
          public PortConfig(String port, Class iac, String cfg) { portName = port; iaClass = iac; iaConfig = cfg; }
          public String portName;
          public Class iaClass;
          public String iaConfig;
        }

	/**
	 * During serialization of references to handle the case when there is
	 * more than one namespace associated with interface object, adaptor must
	 * specify to which namespace reference should be style. The method is
	 * also used during creation of proxies. It should be called only at the
	 * client side (for outgoing references).
	 * @param addr namespace in which references during serialization process
	 * are to be stored
	 */
	void setAddress (String addr);
        /**
         * Returns current namespace for new interface references.
         */
	String getAddress ();

	/**
	 * Handles request coming by the stream. This method may or may not
	 * block until the complete response is ready.
	 * @param is stream that contains request.
	 * @param length input message size. May be less than or equal to 0 (zero)
	 * which means unknown input message size.
	 * @param action header value N/A for general SOAP messages. This value
	 * is used by the HTTP transport adaptors. For those, it must contain the
	 * HTTP POST SOAPAction header.
	 * @param response transport specific data (HTTP SOAPAction header value)
	 * to be passed back to client.
	 * @throws AdaptorException in case of transport-level error.
	 */
	boolean handleRequest (InputStream is, int length, String action,
		StringBuffer response) throws AdaptorException;

    class StringPair {
       public String id;
       public String uri;
    }

}
