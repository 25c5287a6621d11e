/*
 * Tuple-space view of the asynchronous connection manager: its static helpers look up the manager
 * registered for a platform id in the inherited instance registry. They then cast that manager, or
 * a connection it returns, to the tuple-space types.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSAsynchronousPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/**
 * Define the TS Asynchronous Connection Manager
 */
public abstract class TSAsynchronousConnectionManager<D extends CachedTSDLDefinition<?>, D2 extends TScopeID, D3 extends TSubscopeID, I extends TSAsynchronousConnection<?>>
	extends AsynchronousConnectionManager<D, I> {

    public TSAsynchronousConnectionManager(int idPlatform) {
	super(idPlatform);
    }

    @SuppressWarnings("unchecked")
    public static <D extends CachedTSDLDefinition<?>, D2 extends TScopeID, D3 extends TSubscopeID, P extends TSAsynchronousPrimitive, I extends TSAsynchronousConnection<P>> TSAsynchronousConnectionManager<D, D2, D3, I> getTSInstance(
	    int idPlatform) {
	// Only the class is checked at run time; the generic parameters are not.
	return (TSAsynchronousConnectionManager<D, D2, D3, I>) instance
		.get(idPlatform);
    }

    @SuppressWarnings("rawtypes")
    public static TSAsynchronousConnection getTSConnection(TSystemID id,
	    int idPlatform) {
	// Finds the connection by system id in the platform's manager and casts it; a connection that
	// is not a TS one fails with a ClassCastException.
	return (TSAsynchronousConnection) ((AsynchronousConnectionManager) instance
		.get(idPlatform)).getAsynchronousConnection(id);
    }

    @SuppressWarnings("rawtypes")
    public static TSAsynchronousConnection getTSConnection(String handle,
	    int idPlatform) {
	// Same lookup as above, but keyed by handle instead of system id.
	return (TSAsynchronousConnection) ((AsynchronousConnectionManager) instance
		.get(idPlatform)).getAsynchronousConnection(handle);
    }
}
