package org.ow2.choreos.xsa.xsb.platforms.apis.aspects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Contextual;
import org.slf4j.Logger;

/**
 * Base of the logging aspects: the platforms' loggers, by platform id.
 */
public abstract class AbstractLogging {
	public static final Map<Integer, Logger> loggers = new ConcurrentHashMap<Integer, Logger>();

	/**
	 * The logger of the platform the object belongs to.
	 */
	protected static Logger logger(Object contextual) {
		return loggers.get(((Contextual) contextual).getIdPlatform());
	}
}
