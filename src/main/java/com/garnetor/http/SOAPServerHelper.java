/*
 * Handles one HTTP request over a given pair of input and output streams. The constructor reads
 * the request line and the headers, keeping a copy of every byte it consumes. It then leaves the
 * input positioned at the body, which getBody returns. Only POST or GET with HTTP/1.0 or 1.1 is
 * accepted. A wrong method, or an HTTP/1.1 request without a Host header, also sends an error
 * reply before the exception is thrown. The first call to reply sends the only response; later
 * calls are ignored.
 */
package com.garnetor.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.log4j.Category;

/**
 * Reads HTTP header information from a request stream and provides
 * entry point to response content.
 * See public methods for more information.
 */
public class SOAPServerHelper {

	private static Category debug = Category.getInstance("HTTP");

	private String protocol = "";
	private String path = "";
	private String host = "";

	private InputStream body;
	/**
	 * HTTPSupport.parseHeaders stores header names in uppercase, which is why getHeader uppercases
	 * its argument.
	 */
	private Hashtable headers = new Hashtable();
	private int contentLength = -1;
	private OutputStream output;

	/**
	 * Set by the first reply; every later reply, including error replies, is ignored.
	 */
	private boolean closed = false;

	/**
	 * Holds every byte consumed by readLine, i.e. the request line and the headers, but not the
	 * body.
	 */
	private ByteArrayOutputStream rawData = new ByteArrayOutputStream();


	/**
	 * The headers must be consumed before the input is kept as the body stream, so the body starts
	 * right after the blank line.
	 */
	public SOAPServerHelper(InputStream inp, OutputStream out) throws HTTPParsingException {
		output = out;
		doParseHeaders(inp);
		fillMyValues();
		body = inp;
	}

	/**
	 * @return requested URL
	 */
	public String getURL() {
		return new StringBuffer().append("http://")
								.append(host)
								.append(path).toString();
	}
	
	/**
	 * @return the Hostname of the requested URL
	 */
	public String getHost() {
		return host;
	}
	
	/**
     * @return the Path of the requested URL
     */
	public String getPath() {
		return path;
	}

	/**
     * @return stream of all POSTed data
     */
	public InputStream getBody() {
		return body;
	}
	
    /**
     * @return ContentLength of POSTed data, or -1
     */
	public int getContentLength() {
		return contentLength;
	}

    /**
     * @return byte[] of raw data read (i.e. the request line and HTTP headers)
     */
	public byte[] getRaw() {
		return rawData.toByteArray();
	}

    /**
     * @return String of requested header, or null
     */
	public String getHeader(String name) {
		return (String)headers.get(name.toUpperCase());
	}

	
	private void doParseHeaders(InputStream input)
				throws HTTPParsingException {
		int i, tmp;

		String line = readLine(input);

		// i is the offset where the target starts, just after the method and its space, e.g. 5 for
		// "POST /x HTTP/1.1".
		if (line.startsWith("POST ")) {
			i = 5;
		} else if (line.startsWith("GET ")) {
			i = 4;
		} else {
			error(501,"Method not implemented");
			throw new HTTPParsingException("Neither a POST nor a GET request");
		}
		
		tmp = line.indexOf(' ',i);
		if (tmp<0)
			throw new HTTPParsingException("Malformed request line");

		path = line.substring(i,tmp);
		if (path.length() == 0)
			throw new HTTPParsingException("Empty URL");

		// Parsing the target as a URL and keeping only its path drops any query, e.g. "/soap?x=1"
		// becomes "/soap".
		try {
			URL local = new URL("file:");
			URL url = new URL(local,path);
	
			path = url.getPath();
		}
		catch (MalformedURLException e) {
			throw new HTTPParsingException("Malformed request url");
		}

		// Everything after the second space counts as the protocol, so any trailing text makes the
		// check below fail.
		protocol = line.substring(tmp+1);

		if (!protocol.equalsIgnoreCase("HTTP/1.1") &&
			!protocol.equalsIgnoreCase("HTTP/1.0") )
			throw new HTTPParsingException("Unknown protocol");

		HTTPSupport.parseHeaders(input,headers);
	}

	private void fillMyValues()
			throws HTTPParsingException {
		// host starts empty and is set nowhere else, so the else branch takes the Host header
		// value; a missing header gives null, which is reset to empty below.
		if (protocol.equals("HTTP/1.1") && !headers.containsKey("HOST")) {
			error(400,"bad request - missing Host header");
			throw new HTTPParsingException("missing Host header");
		}
		else if (host.length()==0)
			host = (String)headers.get("HOST");

		if (host == null)
			host = "";

		// A non-numeric Content-Length makes the constructor throw NumberFormatException rather
		// than HTTPParsingException.
		if (headers.containsKey("CONTENT-LENGTH"))
			contentLength = Integer.parseInt(
					(String)headers.get("CONTENT-LENGTH"));
	}

	/**
	 * Reads lines the same way as HTTPSupport.readLine, but also records each byte, CR and LF
	 * included, into rawData and logs the line.
	 */
	private String readLine(InputStream in)
				throws HTTPParsingException {

		StringBuffer res = new StringBuffer("");
		int x = 0;

		while (x != '\n') {
			try {
				x = in.read();
			}
			catch (IOException ex) {
				throw new HTTPParsingException("Read failure: "+ex.getMessage());
			}
			if (x<0)
				throw new HTTPParsingException("Incomplete request header");
			rawData.write(x);
			if (x!='\n' && x!='\r')
				res.append((char)x);
		}

		debug.debug("HTTP: "+res.toString());
		return(res.toString());
	}
	
	private void error(int errCode) {
		try {
			reply(errCode,"error occurred",null);
		}
		catch (IOException ioe) {
			// ignored
		}
	}


	private void error(int errCode, String errMsg) {
		try {
			reply(errCode,errMsg,null);
		}
		catch (IOException ioe) {
			// ignored
		}
	}


    /**
     * send a HTTP reply to the caller (server to client communication).
     * Must be last operation; further replies are ignored.
     */
    public void reply(int errCode, String errMsg, String soapMsg)throws IOException {
        // Only the first call to reply or error writes a response.
        if (closed)
            return;
        closed = true;

		if (errMsg == null || errMsg.length() == 0)
			errMsg = "no message";
		 
		String charset = "UTF-8";
		
		OutputStreamWriter out =
			new OutputStreamWriter(output,charset);
			
		out.write(new StringBuffer().append("HTTP/1.1 ")
							 		 .append(errCode)
							 		 .append(" ")
							 		 .append(errMsg)
							 		 .append("\r\n").toString());
		// Content-length counts UTF-8 bytes, not chars; e.g. an é adds 2.
		if (soapMsg != null && soapMsg.length() != 0) {
			out.write("Content-type: text/xml\r\n");
			out.write(new StringBuffer().append("Content-length: ")
								 		.append(soapMsg.getBytes(charset).length)
								 		.append("\r\n").toString());
			out.write("Connection: close\r\n");
			out.write("\r\n");
			out.write(soapMsg);
		}
		else
		{
			out.write("Content-length: 0\r\n");
			out.write("\r\n");
		}
		out.flush();
		// The stream is flushed but not closed; dropping the reference means nothing more can be
		// written through this object.
		output=null;
	}

    /**
     * convenience method for reply(200,"OK",msg).
     */
    public void reply(String message) throws IOException {
		this.reply(200,"OK",message);
	}
}
