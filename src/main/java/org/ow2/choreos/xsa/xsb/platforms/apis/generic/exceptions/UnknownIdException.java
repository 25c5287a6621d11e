package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * A message names a system, scope, template, handle or callback the platform does not know.
 */
public class UnknownIdException extends ChoreosException {
	public UnknownIdException(String message) {
		super(message);
	}
}
