/*
 * Streams one part of a MIME multipart body, returning end of stream when it reaches the boundary
 * marker. The constructor consumes the part's headers and copies its Content-ID, Content-Type and
 * Content-Disposition into the shared context map. When read hits a boundary that is not the
 * closing one, it builds the next part's stream on the same source. It stores that stream in the
 * context, or the exception if building it failed, so parts must be read in order, each to its
 * end.
 */
package com.garnetor.mime;

import com.garnetor.http.HTTPParsingException;
import com.garnetor.http.HTTPSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;

public class MIMEPartSOAPInputStream extends InputStream {
	
	private String boundary;
	private int boundaryLen;
	private PushbackInputStream in;
	private Map context;

	
	MIMEPartSOAPInputStream(InputStream in,
							String boundary,
							Map context)
			throws MIMEException {
		
		// The pushback buffer holds the bytes of a partial boundary match so they can be replayed
		// as data, which limits a usable boundary to about 80 chars.
		this.in = new PushbackInputStream(in,80);  // more than enough
		if (boundary == null)
			boundary = "\r\n--";
		this.boundary = boundary;
		this.boundaryLen = boundary.length();
		this.context = context;
		
		// read headers
		Map rootHeaders = new HashMap();
		try
		{
			HTTPSupport.parseHeaders(in,rootHeaders);
		} catch(HTTPParsingException hope) {
			throw new MIMEException("Invalid MIME Multipart/Related first part headers: "+hope.getMessage());
		}
		if (context != null) {
			if (rootHeaders.get("CONTENT-ID") != null)
				context.put(MIMESupport.CONTEXT_CONTENT_ID,
							rootHeaders.get("CONTENT-ID"));
			else
				context.remove(MIMESupport.CONTEXT_CONTENT_ID);
			if (rootHeaders.get("CONTENT-TYPE") != null)
				context.put(MIMESupport.CONTEXT_CONTENT_TYPE,
							rootHeaders.get("CONTENT-TYPE"));
			else
				context.remove(MIMESupport.CONTEXT_CONTENT_TYPE);
			if (rootHeaders.get("CONTENT-DISPOSITION") != null)
				context.put(MIMESupport.CONTEXT_CONTENT_DISPOSITION,
							rootHeaders.get("CONTENT-DISPOSITION"));
			else
				context.remove(MIMESupport.CONTEXT_CONTENT_DISPOSITION);
		}
	}
	
	public int read()
	  throws IOException {
		// process boundary searching
		
		if (in == null)
			return -1;
		
		int boundaryIndex = 0;
		int b;
		// Matching restarts from the first boundary char on every call and stops at the first
		// mismatch.
		while ((b=in.read()) >= 0) {
			if (b == boundary.charAt(boundaryIndex)) {
				++boundaryIndex;
				if (boundaryIndex == boundaryLen)
					break;
			} else
				break;
		}
		if (b < 0)
			throw new IOException("Invalid MIME Multipart/Related content: premature end");

		if (boundaryIndex == boundaryLen) {
			// skip till end of line
			boolean endOfMime = false;
			// Two dashes right after the boundary mark the closing delimiter; otherwise the rest
			// of the line is skipped.
			if ((b = in.read()) >= 0 && b == '-')
				if ((b = in.read()) >= 0 && b == '-')
					// MIME ends here
					endOfMime = true;
			
			while (!endOfMime) {
				while (b>=0 && b != '\r')
					b = in.read();
				b = in.read();
				if (b == '\n')
					break;
				if (b<0)
					break;
			}
			if (!endOfMime) {
				if (context != null) {
					try {
						InputStream part = new MIMEPartSOAPInputStream(in,boundary,context);
						context.put(MIMESupport.CONTEXT_STREAM,part);
						context.remove(MIMESupport.CONTEXT_STREAM_EXCEPTION);
					} catch(MIMEException me) {
						context.put(MIMESupport.CONTEXT_STREAM_EXCEPTION,me);
						context.remove(MIMESupport.CONTEXT_STREAM);
					}
				}
			} else {
				if (context != null) {
					// no following part: remove the context entries belonging to it
					context.remove(MIMESupport.CONTEXT_STREAM);
					context.remove(MIMESupport.CONTEXT_STREAM_EXCEPTION);
					context.remove(MIMESupport.CONTEXT_CONTENT_TYPE);
					context.remove(MIMESupport.CONTEXT_CONTENT_ID);
				}
			}
			in = null;
			return -1; // EOF
		}
		
		if (boundaryIndex == 0)
			return b;
		
		// On a partial match, e.g. boundary "\r\n--X" with input "\r\na", the 'a' and the '\n' are
		// pushed back and '\r' is returned, so the next calls return them as data.
		in.unread(b);
		for (int i=boundaryIndex-1; i>=1; --i)
			in.unread(boundary.charAt(i));
		boundaryIndex = 0;
		return boundary.charAt(0);
	}
}
