package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import java.util.ArrayList;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;

/**
 * Define TS Connection Thread.
 */
public abstract class TSConnectionThread<IO, T extends SynchronousInteraction<IO>, T2 extends SynchronousInteraction<ArrayList<IO>>, D2 extends TScopeID, D3 extends TSubscopeID>
	extends ConnectionThread<IO, T, D2, D3> {
    /**
     * T2 wraps a list of IO values, so createExchangeAll can hand several read results to a single
     * exchange.
     */
    public TSConnectionThread(String connId, int idPlatform) {
	super(connId, idPlatform);
    }

    /**
     * Create an Exchange to read several data
     * 
     * @param connId
     *            : Connection Identifier
     * @param exchanges
     *            : Synchronous Interactions read
     */
    public abstract void createExchangeAll(String connId, T2 exchanges);
}
