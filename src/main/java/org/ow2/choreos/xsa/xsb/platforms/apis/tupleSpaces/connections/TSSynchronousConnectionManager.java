/*
 * Tuple-space counterpart of the synchronous connection manager: its static helpers fetch the
 * manager registered for a platform id from the inherited instance registry. They then cast that
 * manager, or a connection it holds, to tuple-space types with fixed type arguments.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/**
 * Define the TS Synchronous Connection Manager
 */
public abstract class TSSynchronousConnectionManager<D extends CachedTSDLDefinition<?>, O extends TSSynchronousConnection<D, ?, ?>>
	extends SynchronousConnectionManager<D, O> {
    public TSSynchronousConnectionManager(int idPlatform) {
	super(idPlatform);
    }

    @SuppressWarnings("unchecked")
    public static TSSynchronousConnectionManager<CachedTSDLDefinition<?>, TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID>> getTSInstance(
	    int idPlatform) {
	// Only the class is checked at run time; the fixed type arguments are assumed, not verified.
	return (TSSynchronousConnectionManager<CachedTSDLDefinition<?>, TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID>>) instance
		.get(idPlatform);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID> getTSConnection(
	    TSystemID id, int idPlatform) {
	// Looks up the connection by system id through the raw base type, then casts it; a connection
	// of another class raises a ClassCastException.
	return (TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID>) ((SynchronousConnectionManager) instance
		.get(idPlatform)).getSynchronousConnection(id);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID> getTSConnection(
	    String handle, int idPlatform) {
	// Same as the lookup above, but the connection is found by its handle.
	return (TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID>) ((SynchronousConnectionManager) instance
		.get(idPlatform)).getSynchronousConnection(handle);
    }

}
