/*
 * Tuple-space synchronous exchange; it only forwards the handle and platform id to the generic
 * exchange.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;

public class SynchronousInteraction<IO> extends Exchange<IO> {
    public SynchronousInteraction(String handle, int idPlatform) {
	super(handle, idPlatform);
    }
}
