package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

/**
 * The direction of the messages a scope resource is opened for.
 */
public enum Direction {
	IN, OUT
}
