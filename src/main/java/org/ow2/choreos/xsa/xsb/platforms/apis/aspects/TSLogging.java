/*
 * AspectJ aspect that writes a debug message before each call to performOut, performRead,
 * performReadAll, performTake or performTakeAll. Each advice casts the call's target to
 * Contextual, reads its platform id and logs through that platform's entry in the inherited
 * loggers. One instance is built in a static initializer; aspectOf returns it, or throws
 * NoAspectBoundException carrying the construction failure.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.aspects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Contextual;

/**
 * Defines the logging capabilities for primitive calls.
 */
@Aspect
public class TSLogging extends AbstractLogging {
	/**
	 * Keeps what the constructor threw so aspectOf can pass it on as the cause.
	 */
	private static Throwable initFailureCause;
	private static TSLogging singletonInstance;

	static {
		// Catching Throwable keeps a failing constructor from breaking class loading;
		// singletonInstance then stays null and hasAspect returns false.
		try {
			singletonInstance = new TSLogging();
		} catch (Throwable e) {
			initFailureCause = e;
		}
	}

	/**
	 * Matches calls to any method with this name, whatever its declaring type or arguments; the
	 * other pointcuts work the same way.
	 */
	@Pointcut("call(* performOut(..))")
	void middlewareOut() {
	}

	@Pointcut("call(* performRead(..))")
	void middlewareRead() {
	}

	@Pointcut("call(* performReadAll(..))")
	void middlewareReadAll() {
	}

	@Pointcut("call(* performTake(..))")
	void middlewareTake() {
	}

	@Pointcut("call(* performTakeAll(..))")
	void middlewareTakeAll() {
	}

	@Before("middlewareOut()")
	public void logOut(JoinPoint thisJoinPoint) {
		int idPlatform = ((Contextual) thisJoinPoint.getTarget())
				.getIdPlatform();
		loggers.get(idPlatform).debug("Performs a middleware Out");
	}

	@Before("middlewareRead()")
	public void logRead(JoinPoint thisJoinPoint) {
		int idPlatform = ((Contextual) thisJoinPoint.getTarget())
				.getIdPlatform();
		loggers.get(idPlatform).debug("Performs a middleware Read");
	}

	@Before("middlewareReadAll()")
	public void logReadAll(JoinPoint thisJoinPoint) {
		int idPlatform = ((Contextual) thisJoinPoint.getTarget())
				.getIdPlatform();
		loggers.get(idPlatform).debug("Performs a middleware ReadAll");
	}

	@Before("middlewareTake()")
	public void logTake(JoinPoint thisJoinPoint) {
		int idPlatform = ((Contextual) thisJoinPoint.getTarget())
				.getIdPlatform();
		loggers.get(idPlatform).debug("Performs a middleware Take");
	}

	@Before("middlewareTakeAll()")
	public void logTakeAll(JoinPoint thisJoinPoint) {
		int idPlatform = ((Contextual) thisJoinPoint.getTarget())
				.getIdPlatform();
		loggers.get(idPlatform).debug("Performs a middleware TakeAll");
	}

	public static TSLogging aspectOf() {
		if (singletonInstance == null) {
			throw new NoAspectBoundException(
					"org_ow2_choreos_xsa_xsb_platforms_apis_aspects_TSLogging",
					initFailureCause);
		}
		return singletonInstance;
	}

	public static boolean hasAspect() {
		return singletonInstance != null;
	}
}
