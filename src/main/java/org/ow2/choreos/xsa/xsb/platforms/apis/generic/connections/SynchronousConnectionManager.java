/*
 * Each instance puts itself in the static map under its platform id, so code holding only the id
 * can reach it. The two getters look a connection up by system id or by handle.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A platform's outgoing connections, registered by platform id.
 */
public abstract class SynchronousConnectionManager<D extends CachedDefinition<?>, O extends SynchronousConnection<D, ?, ?>> extends ConnectionManager<D, O> {
	@SuppressWarnings("rawtypes")
	public static final Map<Integer, SynchronousConnectionManager> instance = new ConcurrentHashMap<Integer, SynchronousConnectionManager>();

	public SynchronousConnectionManager(int idPlatform) {
		super(idPlatform);
		// Registers this before any subclass constructor runs; a second manager for the same id
		// replaces the first.
		instance.put(idPlatform, this);
	}

	public O getSynchronousConnection(TSystemID id) {
		return getConnection(id);
	}

	/**
	 * Null when the handle is not among the platform's handled systems.
	 */
	public O getSynchronousConnection(String handle) {
		return getConnection(handle);
	}
}
