package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A platform's connections of one kind: one per deployed system, built by the binding.
 */
public abstract class ConnectionManager<D extends CachedDefinition<?>, C> {
	protected final int idPlatform;
	protected final Map<String, C> connections = new ConcurrentHashMap<String, C>();

	protected ConnectionManager(int idPlatform) {
		this.idPlatform = idPlatform;
	}

	public void openConnection(D definition) throws ConnectionException {
		connections.put(definition.getId().getId(), buildConnection(definition));
	}

	protected abstract C buildConnection(D definition) throws ConnectionException;

	protected C getConnection(TSystemID id) {
		return connections.get(id.getId());
	}

	/**
	 * The connection of the system the handle was set up on, or null.
	 */
	protected C getConnection(String handle) {
		CachedDefinition<?> definition = Platform.getInstance(idPlatform).getHandledSystems().get(handle);
		return definition == null ? null : getConnection(definition.getId());
	}
}
