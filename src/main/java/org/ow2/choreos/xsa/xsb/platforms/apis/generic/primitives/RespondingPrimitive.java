/*
 * Implemented by primitives whose answer, a TGAPrimitive subtype, is delivered through the
 * returned ValuedSynchronizer.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;

/**
 * A primitive that answers its message.
 */
public interface RespondingPrimitive<R extends TGAPrimitive> {
	ValuedSynchronizer<R> getResponseSynchronizer();
}
