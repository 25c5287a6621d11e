package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.HashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * The synchronous connection of a deployed system: its threads by thread id.
 */
public abstract class SynchronousConnection<D extends CachedDefinition<?>, D2, D3> {
	protected final D definition;
	protected final int idPlatform;
	protected final Map<String, ConnectionThread<?, ?, D2, D3>> threads = new HashMap<String, ConnectionThread<?, ?, D2, D3>>();

	public SynchronousConnection(D definition, int idPlatform) {
		this.definition = definition;
		this.idPlatform = idPlatform;
	}

	/**
	 * The thread under this id, built on first use.
	 */
	public synchronized ConnectionThread<?, ?, D2, D3> getThread(String threadId) {
		ConnectionThread<?, ?, D2, D3> thread = threads.get(threadId);
		if (thread == null) {
			thread = buildThread(threadId);
			threads.put(threadId, thread);
		}
		return thread;
	}

	protected abstract ConnectionThread<?, ?, D2, D3> buildThread(String threadId);
}
