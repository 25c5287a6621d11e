/*
 * Keeps the asynchronous primitives currently active on one system's connection, keyed by handle,
 * and routes each notification to the one registered under its handle. Subclasses define how the
 * middleware side is stopped and how a notification is processed.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ESBException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * The asynchronous connection of a deployed system: the primitives active on it, by handle.
 */
@SuppressWarnings("rawtypes")
public abstract class AsynchronousConnection<P extends AsyncPrimitive> {
	protected final int idPlatform;
	/**
	 * A concurrent map, so notifications can be looked up while primitives are activated. It
	 * rejects null keys, so a primitive with a null handle fails in activate.
	 */
	protected final Map<String, P> activatedIncomings = new ConcurrentHashMap<String, P>();

	public AsynchronousConnection(int idPlatform) {
		this.idPlatform = idPlatform;
	}

	public void activate(P primitive) throws ConnectionException {
		// A second activation under the same handle replaces the first primitive.
		activatedIncomings.put(primitive.getHandle(), primitive);
	}

	public abstract void desactivateAsync(String handle) throws ConnectionException;

	/**
	 * Called by the middleware when a notification for the handle arrives; one for a handle no
	 * longer active is dropped.
	 */
	@SuppressWarnings("unchecked")
	public void notificationArrived(String handle, Exchange reception)
			throws PrimitiveException, ESBException, UnknownIdException, JAXBException {
		// A null handle throws NullPointerException here, as ConcurrentHashMap does not accept
		// null keys.
		P primitive = activatedIncomings.get(handle);
		if (primitive != null) {
			processNotification(primitive, reception);
		}
	}

	/**
	 * Receives the primitive found under the handle together with the reception exchange.
	 */
	protected abstract <IO, D extends CachedDefinition<?>, T extends Exchange<IO>> void processNotification(
			AsyncPrimitive<IO, D, T> act, T reception)
			throws PrimitiveException, ESBException, UnknownIdException, JAXBException;
}
