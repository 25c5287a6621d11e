package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A platform's incoming connections: one per deployed system.
 */
public abstract class AsynchronousConnectionManager<D extends CachedDefinition<?>, I extends AsynchronousConnection<?>> {
	@SuppressWarnings("rawtypes")
	public static final Map<Integer, AsynchronousConnectionManager> instance = new ConcurrentHashMap<Integer, AsynchronousConnectionManager>();

	protected final int idPlatform;
	protected final Map<String, I> connections = new ConcurrentHashMap<String, I>();

	public AsynchronousConnectionManager(int idPlatform) {
		this.idPlatform = idPlatform;
		instance.put(idPlatform, this);
	}

	public void openConnection(D definition) throws ConnectionException {
		connections.put(definition.getId().getId(), buildConnection(definition));
	}

	protected abstract I buildConnection(D definition) throws ConnectionException;

	public I getAsynchronousConnection(TSystemID id) {
		return connections.get(id.getId());
	}

	/**
	 * The connection of the system the handle was set up on, or null.
	 */
	public I getAsynchronousConnection(String handle) {
		CachedDefinition<?> definition = Platform.getInstance(idPlatform).getHandledSystems().get(handle);
		return definition == null ? null : getAsynchronousConnection(definition.getId());
	}
}
