/*
 * Tuple-space synchronous connection bound to a cached TSDL definition and to scope and subscope
 * id types; it adds no behaviour and passes the definition and platform id to the generic base.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/**
 * Define TS Synchronous Connection
 */
public abstract class TSSynchronousConnection<D extends CachedTSDLDefinition<?>, D2 extends TScopeID, D3 extends TSubscopeID>
	extends SynchronousConnection<D, D2, D3> {
    public TSSynchronousConnection(D definition, int idPlatform) {
	super(definition, idPlatform);
    }
}
