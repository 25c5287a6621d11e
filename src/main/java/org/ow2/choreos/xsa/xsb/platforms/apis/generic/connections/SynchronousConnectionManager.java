package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A platform's outgoing connections: one per deployed system.
 */
public abstract class SynchronousConnectionManager<D extends CachedDefinition<?>, O extends SynchronousConnection<D, ?, ?>> {
	@SuppressWarnings("rawtypes")
	public static final Map<Integer, SynchronousConnectionManager> instance = new ConcurrentHashMap<Integer, SynchronousConnectionManager>();

	protected final int idPlatform;
	protected final Map<String, O> connections = new ConcurrentHashMap<String, O>();

	public SynchronousConnectionManager(int idPlatform) {
		this.idPlatform = idPlatform;
		instance.put(idPlatform, this);
	}

	public void openConnection(D definition) throws ConnectionException {
		connections.put(definition.getId().getId(), buildConnection(definition));
	}

	protected abstract O buildConnection(D definition) throws ConnectionException;

	public O getSynchronousConnection(TSystemID id) {
		return connections.get(id.getId());
	}

	/**
	 * The connection of the system the handle was set up on, or null.
	 */
	public O getSynchronousConnection(String handle) {
		CachedDefinition<?> definition = Platform.getInstance(idPlatform).getHandledSystems().get(handle);
		return definition == null ? null : getSynchronousConnection(definition.getId());
	}
}
