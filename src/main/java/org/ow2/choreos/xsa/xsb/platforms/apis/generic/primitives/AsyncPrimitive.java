package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;

/**
 * A primitive that stays active under its handle on its system's asynchronous connection and
 * hands each notification to its callback.
 */
public abstract class AsyncPrimitive<IO, D extends CachedDefinition<?>, T extends Exchange<IO>> extends MiddlewarePrimitive {
	protected Callback callback;
	protected String handle;
	/** Whether the primitive ends by itself rather than through an end primitive. */
	protected boolean autoEnd;
	protected AsynchronousConnection<AsyncPrimitive<IO, D, T>> connection;

	public void init(String exchangeId, int idPlatform, Callback callback, String handle) {
		super.init(exchangeId, idPlatform);
		this.callback = callback;
		this.handle = handle;
	}

	@Override
	public void uninit() {
		super.uninit();
		callback = null;
		handle = null;
		connection = null;
	}

	public Callback getCallback() {
		return callback;
	}

	public String getHandle() {
		return handle;
	}

	public abstract D getDefinition();

	/**
	 * Where the answer to the set-handle request is given.
	 */
	public abstract ValuedSynchronizer<TSetupGetResponse> getSetReponseSync();

	protected abstract AsynchronousConnection<AsyncPrimitive<IO, D, T>> retrieveConnection();

	@Override
	public void setUp() throws ChoreosException {
		connection = retrieveConnection();
	}

	/**
	 * Activates the primitive on its connection and answers with its handle.
	 */
	@Override
	public void process() throws ChoreosException {
		connection.activate(this);
		TSetupGetResponse response = SystemFactory.gaMessageFactory.factory.createTSetupGetResponse();
		response.setHandle(handle);
		getSetReponseSync().notifyOn(response, true);
	}

	/**
	 * Desactivates the handle: no more notifications reach the callback.
	 */
	@Override
	public void afterProcess() throws ChoreosException {
		connection.desactivateAsync(handle);
	}
}
