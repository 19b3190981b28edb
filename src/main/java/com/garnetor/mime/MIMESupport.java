package com.garnetor.mime;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Provides information and handling facilities for getting
 * an InputStream from a MIME SOAP Multipart Message.
 * See public methods for more information.
 *
 * The basic rule of reading is:
 * <br>
 *  MIMESupport mime = <br>
 *  new MIMESupport(inStream,inStreamContentType); <br>
 *  InputStream inMime = mime.getStream(context);<br>
 *  // do something with inMime // <br>
 *  // take care: every stream has to be eventually read until EOF // <br>
 *  mime = null; <br>
 * <p>
 * And the basic rule of writing is:
 * <br>
 *  InputStream fileA; <br>
 *  Map context = new HashMap(); <br>
 *  context.put(CONTEXT_STREAM,fileA); <br>
 *  context.put(CONTEXT_CONTENT_ID,contentIDofA); <br>
 *  context.put(CONTEXT_CONTENT_TYPE,contentTypeOfA); <br>
 *  OutputStream out = conn.getOutputStream(); <br>
 *  writeMIME(out,XMLMessageToWriteFromByteArray,"text/xml; utf-8",context);
 * <p>
 * Please note that these methods do not use
 * any built-in XML writing capabilities.
 */
public class MIMESupport {
	
	/**
	 * Context write entry to supply stream
	 */
	public static String CONTEXT_STREAM = "MIME.part.stream";
	/**
	 * Context read entry set to stream if stream creation failed
	 */
	public static String CONTEXT_STREAM_EXCEPTION = "MIME.part.exception";
	/**
	 * Context entry containing the current part's Content-ID
	 */
	public static String CONTEXT_CONTENT_ID = "MIME.part.content-id";
	/**
	 * Context entry containing the current part's Content-Type
	 */
	public static String CONTEXT_CONTENT_TYPE = "MIME.part.content-type";
	/**
	 * Context entry containing the current part's Content-Disposition
	 */
	public static String CONTEXT_CONTENT_DISPOSITION = "MIME.part.content-disposition";
	/**
	 * Constant boundary string for SOAP Multipart/Related
	 */
	public static String SOAP_MULTIPART_BOUNDARY = "MIME_SOAP_Multipart_boundary_3k4h52k4nl2456uy";
	/**
	 * Constant content-type for root object of SOAP Multipart/Related
	 */
	public static String SOAP_MULTIPART_TYPE =
		new StringBuffer().append("Multipart/Related; boundary=")
						  .append(SOAP_MULTIPART_BOUNDARY)
						  .append("; type=text/xml")
						  .toString();
	
	private String boundary = null;
	private String type = null;
	private String start = null;
	private InputStream in;
	
	/**
	 * Construct a new MIMESupport class.
	 * Pass the InputStream and the respective Content-Type header
	 * of the HTTP message.
	 */
	public MIMESupport(InputStream in, String contentType)
		  throws MIMEException {

		boolean theTypePassed = false;
		this.in = in;

		int index = 0;
		while (index < contentType.length()) {
			String thisToken = null;

			int quote = contentType.indexOf("\"",index);
			int semicolon = contentType.indexOf(";",index);
			if (quote >= 0 &&
					(semicolon>quote || semicolon < 0)) {
				// search for ending double quote while honoring escaped quotes
				int backslash = contentType.indexOf("\\",quote);
				int secondQuote = contentType.indexOf("\"",quote+1);
				while (backslash >= 0 && backslash < secondQuote) {
					if (backslash == secondQuote-1)
						secondQuote = contentType.indexOf("\"",secondQuote+1);
					backslash = contentType.indexOf("\\",backslash+2);
				}
				if (secondQuote < 0)
					throw new MIMEException("Parsing MIME Multipart: invalid content-type declaration");
				int nextSemicolon = contentType.indexOf(";",secondQuote);
				if (nextSemicolon >= 0) {
					thisToken = contentType.substring(index,nextSemicolon);
					index = nextSemicolon+1;
				} else {
					thisToken = contentType.substring(index);
					index = contentType.length();
				}
			} else {
				if (semicolon >= 0) {
					thisToken = contentType.substring(index,semicolon);
					index = semicolon+1;
				} else {
					thisToken = contentType.substring(index);
					index = contentType.length();
				}
			}
			
			if (!theTypePassed) {
				theTypePassed = true;
				continue;
			}
			
			int assignment = thisToken.indexOf("=");
			String param = thisToken.substring(0,assignment).trim().toLowerCase();
			String value = unquote(thisToken.substring(assignment+1).trim());
				
			if ("boundary".equals(param))
				this.boundary = value;
			else if ("start".equals(param))
				this.start = value;
			else if ("type".equals(param))
				this.type = value;
		}
		
		if (boundary == null)
			throw new MIMEException("Multipart without boundary specified");
		boundary = new StringBuffer().append("\r\n--").append(boundary).toString();
		findFirst(in,boundary);
	}
	
	private String unquote(String value) {
		// strip the surrounding quotes and the escaping backslashes
		if (value == null)
			return null;

		if (!value.startsWith("\""))
			return value;

		StringBuffer sb = new StringBuffer(value.substring(1,
														   value.length()-1));
		for(int i=0; i<sb.length(); ++i)
			if (sb.charAt(i) == '\\')
				sb.deleteCharAt(i);

		return sb.toString();
	}

	/**
	 * @return the Content-ID of the root object
	 */
	public String getStartID() {
		return this.start;
	}
	
	/**
	 * @return the Content-Type of the root object
	 */
	public String getRootType() {
		return this.type;
	}
	
	/**
	 * Get the root object.
	 * Context is used for additional attachment processing
	 */
	public InputStream getStream(Map context) throws MIMEException {
		return new MIMEPartSOAPInputStream(in,boundary,context);
	}
	
	private static void findFirst(InputStream in, String boundary)
		  throws MIMEException {
		  
	  	try {
			if (boundary == null)
				return;

			int b;
			// skip the first boundary, matching it without its leading "\r\n"
			int boundaryLen = boundary.length();
			int boundaryIndex = 2;
			while (boundaryIndex < boundaryLen) {
				b=in.read();
				if (b < 0 && boundaryIndex < boundaryLen)
					throw new MIMEException("Invalid MIME Multipart/Related content: premature end");
				if (b == boundary.charAt(boundaryIndex))
					++boundaryIndex;
				else if (b == boundary.charAt(0))
					boundaryIndex = 1;
				else
					boundaryIndex = 0;
			}
			
			// skip till end of line
			b = in.read();
			while (true) {
				while (b>=0 && b != '\r')
					b = in.read();
				b = in.read();
				if (b == '\n')
					break;
				if (b<0)
					break;
			}
		} catch(IOException ioe) {
			throw new MIMEException("IO error: "+ioe.getMessage());
		}
	}

	/**
	 * Write headers and streams from context to OutputStream.
	 */
	public static void writeMIME(OutputStream os, byte[] buf, String rootType, Map context)
	  throws MIMEException {
	  	
	  	try {
			DataOutputStream out = new DataOutputStream(os);
			
			out.writeBytes("\r\n--");
			out.writeBytes(SOAP_MULTIPART_BOUNDARY);
			out.writeBytes("\r\nContent-Type: ");
			out.writeBytes(rootType);
			out.writeBytes("\r\nContent-Transfer-Encoding: binary\r\n\r\n");
			out.write(buf,0,buf.length);
			
			out.writeBytes("\r\n--");
			out.writeBytes(SOAP_MULTIPART_BOUNDARY);
			
			InputStream in;
			Object inObj;
			Object oldStream = null;
			
			while ( ( inObj = context.get(CONTEXT_STREAM) )
					!= null && inObj instanceof InputStream ) {
													
				if (oldStream == inObj)
					// do not wrap loop
					break;
				else
					oldStream = in = (InputStream) inObj;

				// write it to the output stream
				if (context.get(CONTEXT_CONTENT_TYPE) != null) {
					out.writeBytes("\r\nContent-Type: ");
					out.writeBytes(context.get(CONTEXT_CONTENT_TYPE).toString());
				}
				if (context.get(CONTEXT_CONTENT_ID) != null) {
					out.writeBytes("\r\nContent-ID: ");
					out.writeBytes(context.get(CONTEXT_CONTENT_ID).toString());
				}
				out.writeBytes("\r\nContent-Transfer-Encoding: binary\r\n\r\n");

				byte[] inBuf = new byte[512];
				int read;
				while ((read=in.read(inBuf)) > 0)
					out.write(inBuf,0,read);
					
				out.writeBytes("\r\n--");
				out.writeBytes(SOAP_MULTIPART_BOUNDARY);
			}
			out.writeBytes("--\r\n");
			out.flush();
		} catch (IOException ioe) {
			throw new MIMEException("IO Exception: "+ioe.getMessage());
		}
	}
}
