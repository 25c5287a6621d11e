/*
 * Tuple-space asynchronous connection: when a notification arrives for an active primitive, that
 * primitive's paired synchronous get primitive fetches the data, and the result goes to the
 * primitive's callback. Deactivation removes the primitive registered under a handle and lets its
 * get primitive finish with afterProcess. Both paths cast to TSAsynchronousPrimitive and rely on
 * it having a get primitive attached.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import javax.xml.bind.JAXBException;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ESBException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSAsynchronousPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;

/**
 * Define TS Asynchronous Connection
 */
public abstract class TSAsynchronousConnection<P extends TSAsynchronousPrimitive> extends AsynchronousConnection<P> {
    public TSAsynchronousConnection(int idPlatform) {
	super(idPlatform);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected <IO, D extends CachedDefinition<?>, T extends Exchange<IO>> void processNotification(
	    AsyncPrimitive<IO, D, T> act, T reception)
	    throws PrimitiveException, ESBException, UnknownIdException, JAXBException {
	TSAsynchronousPrimitive prim = (TSAsynchronousPrimitive) act;
	// The reception argument is not read; the data comes from this get primitive instead.
	TSSynchronousGetPrimitive getPrim = prim.getSyncGetPrimitive();
	// A failed get reaches the caller, and the callback is not invoked.
	getPrim.process();
	ValuedSynchronizer respSync = getPrim.getResponseSynchronizer();
	// Waits for the response stored under the primitive's handle and casts it to TGetSyncResponse.
	TGetSyncResponse response = (TGetSyncResponse) respSync.waitOn(prim
		.getHandle());
	// The reset comes after the response is read and before the callback runs.
	respSync.reset();
	TData data = response.getData();
	Callback callback = act.getCallback();
	callback.execute(data);
    }

    @Override
    public void desactivateAsync(String handle) throws ConnectionException {
	// The primitive is removed from activatedIncomings before afterProcess is called, so it is
	// unregistered even when afterProcess fails.
	TSAsynchronousPrimitive primitive = (TSAsynchronousPrimitive) activatedIncomings
		.remove(handle);
	try {
	    primitive.getSyncGetPrimitive().afterProcess();
	} catch (ChoreosException e) {
	    // A ChoreosException from afterProcess is wrapped, so callers only see a
	    // ConnectionException.
	    throw new ConnectionException(e);
	}
    }
}
