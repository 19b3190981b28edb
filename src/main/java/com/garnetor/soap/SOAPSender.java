package com.garnetor.soap;

import java.io.InputStream;
import java.net.MalformedURLException;

/**
 * Transport used by generated stubs to deliver a request and obtain the response.
 */
public interface SOAPSender {
	void setAddress(String address) throws MalformedURLException;
	InputStream send(String request, String soapAction) throws SOAPServerErrorException;
}
