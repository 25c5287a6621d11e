package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/**
 * Data could not be converted between its XML form and the middleware's form.
 */
public class DataException extends PrimitiveException {
	public DataException(String message) {
		super(message);
	}
}
