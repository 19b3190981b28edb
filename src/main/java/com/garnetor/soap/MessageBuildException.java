/*
 * Checked exception signalling that a SOAP message could not be built.
 */
package com.garnetor.soap;

public class MessageBuildException extends Exception {
	public MessageBuildException (String msg) {
		super(msg);
	}
}
