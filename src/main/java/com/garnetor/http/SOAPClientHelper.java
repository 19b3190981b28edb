/*
 * Sends a SOAP request over HTTP(S) and returns the stream holding the response body. setAddress
 * must be called first to set the target URL. send then posts the message as UTF-8, either as
 * plain text/xml or, when the per-call context map holds an attachment stream, as a MIME
 * multipart. A multipart/related response is unwrapped to its text/xml root part, and any later
 * parts are exposed through the same context map. Failures are raised as SOAPServerErrorException
 * with an HTTP-like status code.
 */
package com.garnetor.http;

import com.garnetor.debug.SimpleXMLFormatter;
import com.garnetor.mime.MIMEException;
import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.CallContext;
import com.garnetor.soap.SOAPSender;
import com.garnetor.soap.SOAPServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.log4j.Category;

public class SOAPClientHelper implements SOAPSender {

	private static Category debug = Category.getInstance("HTTP");

	private static final int BUFSIZE = 256;

	private URL url;

	/**
	 * Status code reported for communication failures and for a response that has no Content-type.
	 */
	public static final int HTTP_IO_ERROR = 599;

	// interface specified function implementations

	/**
	 * sets the URL where to send the request
	 */
	public void setAddress(String url)
	  			throws MalformedURLException {
		this.url = new URL(url);
		if (!this.url.getProtocol().equals("http") &&
			!this.url.getProtocol().equals("https"))
			throw new MalformedURLException("not an http(s) resource");
	}
	
	
	/**
	 * sends an SOAP request
	 */
	public InputStream send(String msg, String action)
	        throws SOAPServerErrorException {
	    
	    try {
			
			debug.debug("sending: '" + this.url + "' ("+action+")" + "\n" +
					SimpleXMLFormatter.format(msg));
			
			// convert String to byte[]
			byte[] msgBytes = msg.getBytes("UTF-8");
			
			//	  get an URLConnection object
			HttpURLConnection connection = (HttpURLConnection)this.url.openConnection();
			
			Map context = CallContext.get();

			// An attachment stream in the call context switches the request to the multipart
			// format written by MIMESupport.writeMIME.
			boolean mimeMultipart = context.containsKey(MIMESupport.CONTEXT_STREAM);
			
			// setup request header
			if (mimeMultipart)
				connection.setRequestProperty("Content-type",MIMESupport.SOAP_MULTIPART_TYPE);
			else
				connection.setRequestProperty("Content-type","text/xml");
			// The SOAPAction value is sent in double quotes, e.g. urn:x is sent as "urn:x"; a null
			// action is sent as an empty header value.
			if (action == null)
				action="";
			else
				action = "\"" + action + "\"";
			connection.setRequestProperty("SOAPAction",action);
			
			// setup connection
			connection.setDoInput(true);
			connection.setDoOutput(true);  // allow posting
			
			// get OutputStream to post the data
			OutputStream out = connection.getOutputStream();
			
			if (mimeMultipart) {
				try
				{
					MIMESupport.writeMIME(out,msgBytes,"text/xml",context);
				} catch(MIMEException me) {
					throw new SOAPServerErrorException(499,"MIME Multipart sending: "+me.getMessage());
				}
			} else {
				// write message to output stream
				out.write(msgBytes);
			}

			// flush OutputStream
			out.flush();
			
			// get InputStream for understanding server's response
			// (also checks the server status)
			
			InputStream in;
			
			// getInputStream throws on HTTP error statuses. The error body is still returned to
			// the caller when its type is text/xml; otherwise the status code and reason phrase
			// become the exception.
			try {
				in = connection.getInputStream();
			} catch (IOException ioe) {
				int errCode = connection.getResponseCode();
				
				in = connection.getErrorStream(); // get error's stream
				if (in == null ||
					connection.getContentType() == null ||
					!connection.getContentType().startsWith("text/xml"))
					throw new SOAPServerErrorException(errCode,
							connection.getResponseMessage());
			}
			
			// check response Content-type
			String cType = connection.getContentType();
			if (cType == null)
				throw new SOAPServerErrorException(HTTP_IO_ERROR,
					"Server returned no content-type!");

			// The root part's stream replaces the raw HTTP stream. Reading it to its end stores
			// the next part's stream in the context.
			if (cType.toLowerCase().startsWith("multipart/related")) {
				MIMESupport mimeIn;
				try
				{
					mimeIn = new MIMESupport(in,cType);
				} catch(MIMEException me) {
					throw new SOAPServerErrorException(499,"Multipart exception: "+me.getMessage());
				}
				String rootType = mimeIn.getRootType();
				mimeIn.getStartID(); // currently unused
				if (rootType == null ||
					!rootType.startsWith("text/xml"))
					throw new SOAPServerErrorException(499,"Multipart root not of expected type text/xml");
				try
				{
					in = mimeIn.getStream(context);
				} catch(MIMEException me) {
					throw new SOAPServerErrorException(499,me.getMessage());
				}
			} else {
				// non-multipart response
				context.remove(MIMESupport.CONTEXT_STREAM);
			}

			// success return value can only reach here
			return in;
			
	    } catch (IOException ioEx) {
			// Any I/O failure while connecting, writing or reading is reported as HTTP_IO_ERROR,
			// and the original message is not kept.
			throw new SOAPServerErrorException(HTTP_IO_ERROR, "communication error");
	    }
	}
		
}
