package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/**
 * A primitive failed while it was processed.
 */
public class PrimitiveException extends ChoreosException {
	public PrimitiveException(String message) {
		super(message);
	}

	public PrimitiveException(Throwable cause) {
		super(cause);
	}
}
