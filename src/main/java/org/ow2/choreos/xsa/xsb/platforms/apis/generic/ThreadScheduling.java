package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

/**
 * How Platform.execute runs primitives: SINGLE runs them to the end, CREATE keeps an
 * asynchronous primitive active under its handle, END ends the one kept under the handle.
 */
public enum ThreadScheduling {
	SINGLE, CREATE, END
}
