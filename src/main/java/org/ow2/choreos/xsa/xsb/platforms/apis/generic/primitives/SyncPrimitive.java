package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A primitive that runs once on a thread of its system's synchronous connection, through its
 * invocation.
 */
public abstract class SyncPrimitive<IO, D extends CachedDefinition<?>, T extends Exchange<IO>> extends MiddlewarePrimitive {
	protected D definition;
	protected T invocation;
	@SuppressWarnings("rawtypes")
	protected ConnectionThread thread;

	public void init(String exchangeId, int idPlatform, D definition) {
		super.init(exchangeId, idPlatform);
		this.definition = definition;
	}

	@Override
	public void uninit() {
		super.uninit();
		definition = null;
		invocation = null;
		thread = null;
	}

	public T getInvocation() {
		return invocation;
	}

	public void setInvocation(T invocation) {
		this.invocation = invocation;
	}

	/**
	 * The thread of the connection that serves this primitive.
	 */
	@SuppressWarnings("rawtypes")
	protected ConnectionThread getThread() {
		return retrieveConnection().getThread(generateThreadId());
	}

	/**
	 * Opens the scope resources and the exchange under the primitive's resources id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setUp() throws ChoreosException {
		invocation.reset();
		thread = getThread();
		String resourcesId = generateResourceId();
		createScopeResources(resourcesId);
		thread.createExchange(resourcesId, invocation);
	}

	/**
	 * Closes what setUp opened; the thread is looked up again, as only the first primitive of a
	 * batch runs setUp.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void afterProcess() throws ChoreosException {
		String resourcesId = generateResourceId();
		ConnectionThread closing = getThread();
		Logging.aspectOf().logScopeResourcesClosing(resourcesId, closing);
		closing.closeScopeRessources(resourcesId);
	}

	/**
	 * Converts the XML data into the middleware's input for the exchange.
	 */
	protected Object prepareInputMessage(T exchange, DOMElement data, DOMInputOutputBuilder builder)
			throws DataException {
		return builder.fromDOM(data, exchange.getInputType(), definition, getToDOMArguments(exchange));
	}

	/**
	 * The extra arguments handed to the I/O builder: the exchange id.
	 */
	protected Object[] getToDOMArguments(T exchange) {
		return new Object[] { exchangeId };
	}

	protected abstract SynchronousConnection<?, ?, ?> retrieveConnection();

	protected abstract String generateThreadId();

	protected abstract String generateResourceId();

	protected abstract void createScopeResources(String resourcesId) throws ConnectionException;
}
