package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * The description does not allow this primitive on the template.
 */
public class NotAllowedPrimitiveException extends ChoreosException {
	public NotAllowedPrimitiveException(String message) {
		super(message);
	}
}
