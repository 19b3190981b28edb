package com.garnetor.soap.tools;

/**
 * Thrown by the compilers and generators when their input cannot be turned into output.
 */
public class CompilationException extends Exception {
	public CompilationException (String msg) {
		super(msg);
	}

	public CompilationException (String msg, Throwable cause) {
		super(msg, cause);
	}
}
