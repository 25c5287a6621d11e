package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.EndAsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SyncPrimitive;

/**
 * Creates and pools a platform's primitives, keyed by class, and their invocations. What a
 * factory hands out comes back through release.
 */
public abstract class PrimitiveFactory<IO, T extends Exchange<IO>> implements Contextual {
	protected final int idPlatform;
	@SuppressWarnings("rawtypes")
	protected GenericKeyedObjectPool<Class, MiddlewarePrimitive> primitivesPool;
	protected GenericObjectPool<T> exchangePool;

	public PrimitiveFactory(int idPlatform) {
		this.idPlatform = idPlatform;
	}

	public int getIdPlatform() {
		return idPlatform;
	}

	/**
	 * Makes the invocation pool; a returned invocation is reset.
	 */
	public void init() {
		this.exchangePool = new GenericObjectPool<T>(new BasePoolableObjectFactory<T>() {
			@Override
			public T makeObject() {
				return buildExchange();
			}

			@Override
			public void passivateObject(T exchange) {
				exchange.reset();
			}
		});
	}

	protected abstract T buildExchange();

	/**
	 * Hands a primitive back to its pool. An end primitive takes the one it ended along; the
	 * invocation goes back with the primitive that runs the after-process phase, the last of a
	 * batch that shares it.
	 */
	@SuppressWarnings("rawtypes")
	public void release(MiddlewarePrimitive primitive) throws ChoreosInternalException {
		if (primitive instanceof EndAsyncPrimitive && ((EndAsyncPrimitive) primitive).getEnded() != null) {
			release(((EndAsyncPrimitive) primitive).getEnded());
		}
		try {
			if (primitive instanceof SyncPrimitive && primitive.isAfterProcessPhase()) {
				releaseInvocation((SyncPrimitive) primitive);
			}
			primitivesPool.returnObject(primitive.getClass(), primitive);
		} catch (Exception e) {
			throw new ChoreosInternalException(e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void releaseInvocation(SyncPrimitive primitive) throws Exception {
		exchangePool.returnObject((T) primitive.getInvocation());
	}
}
