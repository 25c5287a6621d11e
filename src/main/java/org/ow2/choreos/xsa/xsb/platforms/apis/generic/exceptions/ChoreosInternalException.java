package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * The platform could not build or hand out one of its parts.
 */
public class ChoreosInternalException extends ChoreosException {
	public ChoreosInternalException() {
	}

	public ChoreosInternalException(Throwable cause) {
		super(cause);
	}

	public ChoreosInternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
