package com.garnetor.soap;

/**
 * Set of constants which has something to do with SOAP and the envelope.
 * I bet, URI's of all the most important elements can be found here.
 */
public class Constants {

	public static String
		XMLNS_NS = "http://www.w3.org/2000/xmlns/",
		SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/",
		SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/",
		SOAPENC_STYLE = "http://schemas.xmlsoap.org/soap/encoding/",
		XSI_200010_NS = "http://www.w3.org/2000/10/XMLSchema-instance",
		XSD_200010_NS = "http://www.w3.org/2000/10/XMLSchema",
		XSI_1999_NS = "http://www.w3.org/1999/XMLSchema-instance",
		XSD_1999_NS = "http://www.w3.org/1999/XMLSchema";

	public static String
		XSI_NS = XSI_1999_NS,
		XSD_NS = XSD_1999_NS;

	public static String
		SCL_NAMESPACE_URI = "http://schemas.xmlsoap.org/scl/",
		SCL_SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/scl/soap/";

	/**
	* URI of the WSDL namespace
	*/
	public static String WSDL_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/";

	/**
	* URI of the WSDL SOAP extension namespace
	*/
	public static String WSDL_SOAP_NAMESPACE_URI = WSDL_NAMESPACE_URI +
		"soap/";

	/**
	* URI of the SOAP transport specified in the WSDL <code>binding</code>
	* element
	*/
	public static String WSDL_SOAP_HTTP_URI = "http://schemas.xmlsoap.org/soap/http";

	/**
	* URI of the interface reference namespace
	*/
	public static String GARNETOR_INTERREF_NAMESPACE_URI = 
			"http://garnetor.com/interface";

	/**
	 * URI prefix of the SOAPAction HTTP header
	 */
	public static String SOAPACTION_INTERFACE_URI = 
		GARNETOR_INTERREF_NAMESPACE_URI + '/';

	/**
	 * URI of the "next" roled actor
	 */
	public static String NEXT_ACTOR_URI = "http://schemas.xmlsoap.org/soap/actor/next";
	
        /**
         * URI of the exception namespace
         */
         public static String GARNETOR_EXCEPTION_NAMESPACE_URI =
		     "http://garnetor.com/exception";
}
