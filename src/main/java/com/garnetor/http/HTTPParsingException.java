/*
 * Checked exception with a message, thrown when an HTTP request line or header block cannot be
 * parsed.
 */
package com.garnetor.http;

public class HTTPParsingException extends Exception {

	public HTTPParsingException(String msg) {
		super(msg);
	}

}
