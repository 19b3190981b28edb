package com.garnetor.soap;

/**
 * Thrown when a value that must be sent has not been set, or cannot be serialized.
 */
public class NoValueException extends Exception {
	public NoValueException (String msg) {
		super(msg);
	}
}
