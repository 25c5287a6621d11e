package org.ow2.choreos.xsa.xsb.platforms.apis.aspects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.ConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.Direction;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * Logs the platforms' failures, scope resources and conversions; its advice is called by hand
 * where the code would be woven.
 */
@Aspect
public class Logging extends AbstractLogging {
	/**
	 * Holds whatever the constructor threw, so aspectOf can report why no instance exists.
	 */
	private static Throwable initFailureCause;
	/**
	 * Stays null when construction failed; both aspectOf and hasAspect test it.
	 */
	private static Logging singletonInstance;

	static {
		try {
			singletonInstance = new Logging();
		} catch (Throwable e) {
			initFailureCause = e;
		}
	}

	/**
	 * After a primitive, factory, platform or connection thread threw.
	 */
	public void logFailure(Object source, ChoreosException e) {
		logger(source).error("Failure in " + source.getClass().getSimpleName() + ": " + e.getMessage(), e);
	}

	/**
	 * Before scope resources are opened on a connection thread.
	 */
	@SuppressWarnings("rawtypes")
	public void logScopeResourcesCreation(Object scope, Object template, Direction direction,
			String resourcesId, ConnectionThread thread) {
		logger(thread).debug("Creates the scope resources " + resourcesId + " (" + direction + ")");
	}

	/**
	 * Before scope resources are closed on a connection thread.
	 */
	@SuppressWarnings("rawtypes")
	public void logScopeResourcesClosing(String resourcesId, ConnectionThread thread) {
		logger(thread).debug("Closes the scope resources " + resourcesId);
	}

	/**
	 * The guard of the conversion advice: only a value is converted.
	 */
	public static boolean hasOutput(Object output, TArgument type, CachedDefinition definition) {
		return output != null;
	}

	/**
	 * Before a middleware value is converted to DOM; the join point's this is the primitive.
	 */
	public void logConversion(Object output, TArgument type, CachedDefinition definition, JoinPoint thisJoinPoint) {
		logger(thisJoinPoint.getThis()).debug("Converts a " + type.getName() + " tuple to DOM");
	}

	/**
	 * Returns the single shared instance, or throws NoAspectBoundException carrying the original
	 * construction failure as its cause.
	 */
	public static Logging aspectOf() {
		if (singletonInstance == null) {
			throw new NoAspectBoundException("org_ow2_choreos_xsa_xsb_platforms_apis_aspects_Logging",
					initFailureCause);
		}
		return singletonInstance;
	}

	/**
	 * False exactly when the static initialiser failed to build the instance.
	 */
	public static boolean hasAspect() {
		return singletonInstance != null;
	}
}
