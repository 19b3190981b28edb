/*
 * Checked exception for failed serializer configuration loading or Java/XML conversion.
 */
package com.garnetor.soap;

public class JavaSerializationException extends Exception {
	public JavaSerializationException(String msg) {
		super(msg);
	}
}
