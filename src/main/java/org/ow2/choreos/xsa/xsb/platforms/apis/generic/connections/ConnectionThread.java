package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Contextual;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;

/**
 * A thread of a synchronous connection: it keeps the scope resources and the exchanges that its
 * primitives open, by resources id.
 */
public abstract class ConnectionThread<IO, T extends Exchange<IO>, D2, D3> implements Contextual {
	protected final String connId;
	protected final int idPlatform;
	/** The scope and template each open resources id stands for. */
	protected final Map<String, Object[]> scopeResources = new ConcurrentHashMap<String, Object[]>();
	protected final Map<String, Exchange<?>> exchanges = new ConcurrentHashMap<String, Exchange<?>>();

	public ConnectionThread(String connId, int idPlatform) {
		this.connId = connId;
		this.idPlatform = idPlatform;
	}

	public int getIdPlatform() {
		return idPlatform;
	}

	public void createScopeRessources(D2 scope, D3 template, Direction direction, String resourcesId)
			throws ConnectionException {
		scopeResources.put(resourcesId, new Object[] { scope, template, direction });
	}

	public void closeScopeRessources(String resourcesId) throws ConnectionException {
		scopeResources.remove(resourcesId);
		exchanges.remove(resourcesId);
	}

	public void createExchange(String resourcesId, T exchange) {
		exchanges.put(resourcesId, exchange);
	}
}
