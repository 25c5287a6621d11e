package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Converts data between XML and the middleware's own form, one builder per platform.
 */
public abstract class DOMInputOutputBuilder {
	protected static final Map<Integer, DOMInputOutputBuilder> instance = new ConcurrentHashMap<Integer, DOMInputOutputBuilder>();

	protected final int idPlatform;

	public DOMInputOutputBuilder(int idPlatform) {
		this.idPlatform = idPlatform;
		instance.put(idPlatform, this);
	}

	public static DOMInputOutputBuilder getInstance(int idPlatform) {
		return instance.get(idPlatform);
	}

	/**
	 * Gives the middleware's value as XML, checked against its type.
	 */
	public abstract DOMElement toDOM(Object value, TArgument type, CachedDefinition definition, Object[] args)
			throws DataException;

	/**
	 * Gives the middleware's value for the XML, checked against its type.
	 */
	public abstract Object fromDOM(DOMElement element, TArgument type, CachedDefinition definition, Object[] args)
			throws DataException;
}
