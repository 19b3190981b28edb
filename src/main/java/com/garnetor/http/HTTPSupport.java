/*
 * Reads an HTTP-style header block from a raw byte stream into a map, one line at a time, stopping
 * at the first blank line. Header names become uppercase keys, so callers must look headers up in
 * uppercase. A header that appears more than once is merged into one comma-joined value.
 */
package com.garnetor.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class HTTPSupport {

	/**
	 * parses the HTTP headers from the InputStream and puts them into the Map
	 */
	public static void parseHeaders(InputStream in, Map res)
				throws HTTPParsingException {

		String line;
		int tmp;
		String headerName;
		String headerVal;
		String old;

		while (true) {
			line = readLine(in);
			if (line.length() == 0)
				break;
			tmp = line.indexOf(':');
			if (tmp < 0)
				throw new HTTPParsingException("Malformed header line");

			headerName = line.substring(0,tmp).toUpperCase();
			headerVal  = line.substring(tmp+1).trim();
			// A repeated header, e.g. two Accept lines with values a and b, is stored as "a, b".
			if (res.containsKey(headerName)) {
				old = (String)res.get(headerName);
				headerVal = old + ", " + headerVal;
			}
			res.put(headerName,headerVal);
		}
	}


	/**
	 * reads one line HTTP conform and does proper error handling
	 */
	private static String readLine(InputStream in)
				throws HTTPParsingException {

		StringBuffer res = new StringBuffer("");
		int x = 0;

		while (x != '\n') {
			try {
				x = in.read();
			}
			catch (IOException ex) {
				throw new HTTPParsingException("Read failure: " +
								ex.getMessage());
			}
			if (x<0)
				throw new HTTPParsingException("Incomplete request header");
			// CR and LF are dropped, so either CRLF or a bare LF ends a line; each byte becomes
			// one char with no charset decoding.
			if (x!='\n' && x!='\r')
				res.append((char)x);
		}

		return(res.toString());
	}
}
