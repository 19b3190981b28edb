/*
 * Checked exception with a message for failures while reading or writing MIME multipart content.
 */
package com.garnetor.mime;

public class MIMEException extends Exception {

	public MIMEException(String msg) {
		super(msg);
	}

}
