package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import java.util.ArrayList;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.AsynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetAllPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * This abstract class represents a tuple-spaces specific factory for creating
 * and pooling the instances of tuple-spaces communication primitives, such as
 * {@link Out}, {@link Read}, and so on.
 * 
 * @param <D1>
 *            the type of the system ID specified in the tuple-space
 *            specification.
 * @param <D2>
 *            the type of the scope ID specified in the tuple-space
 *            specification.
 * @param <D3>
 *            the type of the sub-scope ID specified in the tuple-space
 *            specification.
 * @param <T1>
 *            the (synchronous) interaction type chosen by the tuple-space
 *            middleware implementation.
 * @param <T2>
 *            the (asynchronous) interaction type chosen by the tuple-space
 *            middleware implementation.
 * @param <T3>
 *            the multiple (synchronous) interaction type chosen by the
 *            tuple-space middleware implementation.
 */
public abstract class TSPrimitiveFactory<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T1 extends SynchronousInteraction<IO>, T2 extends AsynchronousInteraction<IO>, T3 extends SynchronousInteraction<ArrayList<IO>>>
		extends PrimitiveFactory<IO, T1> {
	/**
	 * The class used to create generic Out instances.
	 */
	public Class outClass;

	/**
	 * The class used to create generic Read instances.
	 */
	public Class readClass;

	/**
	 * The class used to create generic ReadAll instances.
	 */
	public Class readAllClass;

	/**
	 * The class used to create generic Take instances.
	 */
	public Class takeClass;

	/**
	 * The class used to create generic TakeAll instances.
	 */
	public Class takeAllClass;

	/**
	 * The class used to create generic Register instances.
	 */
	public Class registerClass;

	/**
	 * The class used to create generic Unregister instances.
	 */
	public Class unregisterClass;

	/**
	 * A particularized pooling tool for multiple-exchange primitives, such as
	 * {@link TakeAll} and {@link ReadAll}.
	 */
	protected GenericObjectPool<T3> multipleExchangePool;

	/**
	 * Only Register and Unregister have fixed classes; a subclass must assign outClass, readClass,
	 * readAllClass, takeClass and takeAllClass before init, because the pool factory matches keys
	 * against these fields.
	 */
	public TSPrimitiveFactory(int idPlatform) {
		super(idPlatform);
		this.registerClass = Register.class;
		this.unregisterClass = Unregister.class;
	}

	/**
	 * The pools are created only after super.init(), and the primitive pool is keyed by the class
	 * fields set above.
	 */
	@Override
	public void init() {
		super.init();
		this.primitivesPool = new GenericKeyedObjectPool<Class, MiddlewarePrimitive>(
				this.new TSPoolablePrimitiveFactory());
		this.multipleExchangePool = new GenericObjectPool<T3>(
				this.new MultipleExchangePoolFactory());
	}

	/**
	 * Any failure while borrowing or initialising is wrapped in a ChoreosInternalException without
	 * a cause. Errors caught as ChoreosException are passed to the Logging aspect and then
	 * rethrown unchanged.
	 */
	public Out<IO, D, D1, D2, D3, T1> createOut(String exchangeId, D definition,
			CachedScope scope, CachedTemplate template, DOMElement tuple,
			int lease) throws ChoreosInternalException {
		// AspectJ interception
		try {
			Out<IO, D, D1, D2, D3, T1> out;
			try {
				out = (Out<IO, D, D1, D2, D3, T1>)this.primitivesPool.borrowObject(this.outClass);
				out.init(exchangeId, this.idPlatform, definition, scope, template,
						tuple, lease);
				return out;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			// AspectJ interception
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * Builds one Out per event, and all of them share a single invocation. Only the first runs the
	 * setup phase and only the last runs the after-process phase. With one event, that Out runs
	 * both phases. An empty array fails at result[0], and the error surfaces as
	 * ChoreosInternalException once the invocation and the Outs borrowed so far are returned.
	 */
	public Out<IO, D, D1, D2, D3, T1>[] createOut(String exchangeId,
			D definition, CachedScope scope, CachedTemplate template,
			DOMElement[] event, int lease) throws ChoreosInternalException {
		// AspectJ interception
		try {
			Out<IO, D, D1, D2, D3, T1>[] result = new Out[event.length];
			T1 invocation = null;
			try {
				// A single invocation is borrowed for the whole batch, not one per event.
				invocation = this.exchangePool.borrowObject();
				for (int i = 0; i < event.length; i++) {
					result[i] = this.createOut(exchangeId, definition, scope,
							template, event[i], lease);
					// Each per-event createOut borrows its own Out, and the shared invocation is
					// attached to it here.
					result[i].setInvocation(invocation); // sharing the same
															// invocation
															// instance
					result[i].setSetupPhase(false);
					result[i].setAfterProcessPhase(false);
				}
				// These flags are set after the loop so that the loop's false values are
				// overridden only at the two ends. For example, with three events the setup flags
				// are true, false, false and the after-process flags are false, false, true.
				result[0].setSetupPhase(true);
				result[event.length - 1].setAfterProcessPhase(true);
				return result;
			} catch (Exception e) {
				// What the batch has borrowed goes back to its pools before the error surfaces.
				try {
					for (Out<IO, D, D1, D2, D3, T1> out : result) {
						if (out != null) {
							release(out);
						}
					}
					if (invocation != null) {
						this.exchangePool.returnObject(invocation);
					}
				} catch (Exception returnFailure) {
					e.addSuppressed(returnFailure);
				}
				throw new ChoreosInternalException(e);
			}
		} catch (ChoreosException e) {
			// AspectJ interception
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * A single-tuple retrieval has its own invocation, so it runs both the setup and the
	 * after-process phase.
	 */
	public Take<IO, D, D1, D2, D3, T1> createTake(String exchangeId,
			D definition, CachedScope scope, CachedTemplate template, int timeout)
			throws ChoreosInternalException {
		// AspectJ interception
		try {
			Take<IO, D, D1, D2, D3, T1> take;
			try {
				take = (Take<IO, D, D1, D2, D3, T1>)this.primitivesPool.borrowObject(this.takeClass);
				take.init(exchangeId, this.idPlatform, definition, scope,
						template, timeout);
				T1 invocation = this.exchangePool.borrowObject();
				take.setInvocation(invocation);
				take.setSetupPhase(true);
				take.setAfterProcessPhase(true);
				return take;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * Multi-tuple variant: the invocation comes from multipleExchangePool, not exchangePool,
	 * because the result is a list.
	 */
	public TakeAll<IO, D, D1, D2, D3, T3> createTakeAll(String exchangeId,
			D definition, CachedScope scope, CachedTemplate template,
			int timeout) throws ChoreosInternalException {
		// AspectJ interception
		try {
			TakeAll<IO, D, D1, D2, D3, T3> takeAll;
			try {
				takeAll = (TakeAll<IO, D, D1, D2, D3, T3>)this.primitivesPool.borrowObject(this.takeAllClass);
				takeAll.init(exchangeId, this.idPlatform, definition, scope,
						template, timeout);
				T3 invocation = this.multipleExchangePool.borrowObject();
				takeAll.setInvocation(invocation);
				takeAll.setSetupPhase(true);
				takeAll.setAfterProcessPhase(true);
				return takeAll;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * Same sequence as createTake, using readClass.
	 */
	public Read<IO, D, D1, D2, D3, T1> createRead(String exchangeId,
			D definition, CachedScope scope, CachedTemplate template, int timeout)
			throws ChoreosInternalException {
		// AspectJ interception
		try {
			Read<IO, D, D1, D2, D3, T1> read;
			try {
				read = (Read<IO, D, D1, D2, D3, T1>)this.primitivesPool.borrowObject(this.readClass);
				read.init(exchangeId, this.idPlatform, definition, scope,
						template, timeout);
				T1 invocation = this.exchangePool.borrowObject();
				read.setInvocation(invocation);
				read.setSetupPhase(true);
				read.setAfterProcessPhase(true);
				return read;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * Same sequence as createTakeAll, using readAllClass.
	 */
	public ReadAll<IO, D, D1, D2, D3, T3> createReadAll(String exchangeId,
			D definition, CachedScope scope, CachedTemplate template,
			int timeout) throws ChoreosInternalException {
		// AspectJ interception
		try {
			ReadAll<IO, D, D1, D2, D3, T3> readAll;
			try {
				readAll = (ReadAll<IO, D, D1, D2, D3, T3>)this.primitivesPool.borrowObject(this.readAllClass);
				readAll.init(exchangeId, this.idPlatform, definition, scope,
						template, timeout);
				T3 invocation = this.multipleExchangePool.borrowObject();
				readAll.setInvocation(invocation);
				readAll.setSetupPhase(true);
				readAll.setAfterProcessPhase(true);
				return readAll;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * The policy decides which retrieval primitive the Register wraps. COPY and COPY_ALL read,
	 * REMOVE and REMOVE_ALL take, and all four are built with a timeout of -1.
	 */
	public Register<IO, D, D1, D2, D3, T2> createRegister(String exchangeId,
			D definition, Callback callback, CachedScope scope,
			CachedTemplate template, String handle, TPolicy policy)
			throws ChoreosInternalException {
		// AspectJ interception
		try {
			Register<IO, D, D1, D2, D3, T2> register;
			try {
				register = (Register<IO, D, D1, D2, D3, T2>)this.primitivesPool.borrowObject(this.registerClass);
				TSSynchronousGetPrimitive prim = null;

				// A null policy or a value outside these four cases leaves prim null. The next
				// call then throws, and the error surfaces as ChoreosInternalException.
				switch (policy) {
				case COPY:
					prim = this.createRead(exchangeId, definition, scope,
							template, -1);
					break;
				case COPY_ALL:
					prim = this.createReadAll(exchangeId, definition, scope,
							template, -1);
					break;
				case REMOVE:
					prim = this.createTake(exchangeId, definition, scope,
							template, -1);
					break;
				case REMOVE_ALL:
					prim = this.createTakeAll(exchangeId, definition, scope,
							template, -1);
					break;
				default:
					break;
				}
				// the get primitive is owned by the register
				prim.setHasOwner(true);

				// The Register is borrowed before the inner primitive, so a failure here happens
				// after both objects have been taken from their pools.
				register.init(exchangeId, this.idPlatform, definition,
						callback, scope, template, handle, prim);
				return register;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * Borrows an Unregister and binds it to the handle. Failures are reported and wrapped in the
	 * same way as in the other factory methods.
	 */
	public Unregister createUnregister(String exchangeId, String handle)
			throws ChoreosInternalException {
		// AspectJ interception
		try {
			Unregister unregister;
			try {
				unregister = (Unregister)this.primitivesPool.borrowObject(this.unregisterClass);
				unregister.init(exchangeId, this.idPlatform, handle);
				return unregister;
			} catch (Exception e) {
				throw new ChoreosInternalException();
			}
		} catch (ChoreosException e) {
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}

	/**
	 * A Register takes its get primitive back along.
	 */
	@Override
	public void release(MiddlewarePrimitive primitive) throws ChoreosInternalException {
		if (primitive instanceof Register) {
			release(((Register) primitive).getSyncGetPrimitive());
		}
		super.release(primitive);
	}

	/**
	 * ReadAll and TakeAll invocations belong to multipleExchangePool.
	 */
	@Override
	protected void releaseInvocation(SyncPrimitive primitive) throws Exception {
		if (primitive instanceof TSSynchronousGetAllPrimitive) {
			this.multipleExchangePool.returnObject((T3) primitive.getInvocation());
		} else {
			super.releaseInvocation(primitive);
		}
	}

	// below: template-methods

	protected abstract Out<IO, D, D1, D2, D3, T1> buildOut();

	protected abstract Read<IO, D, D1, D2, D3, T1> buildRead();

	protected abstract ReadAll<IO, D, D1, D2, D3, T3> buildReadAll();

	protected abstract Take<IO, D, D1, D2, D3, T1> buildTake();

	protected abstract TakeAll<IO, D, D1, D2, D3, T3> buildTakeAll();

	protected Register<IO, D, D1, D2, D3, T2> buildRegister() {
		return new Register<IO, D, D1, D2, D3, T2>();
	}

	protected Unregister buildUnregister() {
		return new Unregister();
	}

	/**
	 * Supplies the instances pooled by multipleExchangePool, which are used by ReadAll and
	 * TakeAll.
	 */
	protected abstract T3 buildMultipleExchange();

	/*
	 * Helper class aimed at easing the pooling of middleware primitives
	 * instances.
	 */
	protected class TSPoolablePrimitiveFactory extends
			BaseKeyedPoolableObjectFactory<Class, MiddlewarePrimitive> {

		/**
		 * Creates an instance of the primitive type requested.
		 * 
		 * @param key
		 *            Represents the type of primitive requested.
		 * @return The requested instance, or null for an unknown type.
		 * @throws Exception
		 */
		@Override
		public MiddlewarePrimitive makeObject(Class key) throws Exception {
			// Keys are compared by identity against the configured class fields, so the first
			// matching field decides which builder runs.
			if (key == TSPrimitiveFactory.this.outClass) {
				return TSPrimitiveFactory.this.buildOut();
			}
			if (key == TSPrimitiveFactory.this.readClass) {
				return TSPrimitiveFactory.this.buildRead();
			}
			if (key == TSPrimitiveFactory.this.readAllClass) {
				return TSPrimitiveFactory.this.buildReadAll();
			}
			if (key == TSPrimitiveFactory.this.takeClass) {
				return TSPrimitiveFactory.this.buildTake();
			}
			if (key == TSPrimitiveFactory.this.takeAllClass) {
				return TSPrimitiveFactory.this.buildTakeAll();
			}
			if (key == TSPrimitiveFactory.this.registerClass) {
				return TSPrimitiveFactory.this.buildRegister();
			}
			if (key == TSPrimitiveFactory.this.unregisterClass) {
				return TSPrimitiveFactory.this.buildUnregister();
			}
			// An unrecognised key yields null, which the pool hands back to the borrower.
			return null;
		}

		/**
		 * Resets the given primitive by uninitialising it.
		 */
		@Override
		public void passivateObject(Class key, MiddlewarePrimitive primitive) {
			primitive.uninit();
		}
	}

	/*
	 * Helper class aimed at easing the pooling of invocation instances suited
	 * to operations with multiple output.
	 */
	protected class MultipleExchangePoolFactory extends
			BasePoolableObjectFactory<T3> {
		@Override
		public T3 makeObject() throws Exception {
			return TSPrimitiveFactory.this.buildMultipleExchange();
		}

		/**
		 * Clears the invocation when it is returned, so the next borrower starts from a reset
		 * state.
		 */
		@Override
		public void passivateObject(T3 obj) throws Exception {
			obj.reset();
		}
	}
}
