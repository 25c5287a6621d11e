/*
 * Each constructor passes its message and cause straight to Exception; PrimitiveException,
 * ConnectionException and the other platform exceptions extend it.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/**
 * Root of the platform API's checked exceptions.
 */
public class ChoreosException extends Exception {
	public ChoreosException() {
	}

	public ChoreosException(String message) {
		super(message);
	}

	public ChoreosException(Throwable cause) {
		super(cause);
	}

	public ChoreosException(String message, Throwable cause) {
		super(message, cause);
	}
}
