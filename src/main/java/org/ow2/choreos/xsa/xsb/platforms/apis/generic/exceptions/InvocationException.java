package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;

/**
 * The middleware call of a primitive failed.
 */
public class InvocationException extends PrimitiveException {
	public InvocationException(Throwable cause) {
		super(cause);
	}
}
