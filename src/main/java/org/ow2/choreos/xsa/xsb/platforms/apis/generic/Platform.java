package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A middleware platform: the systems deployed on it, the handles set up on them, the asynchronous
 * primitives kept active, and the threads that run primitives.
 */
public abstract class Platform<D extends CachedDefinition<?>> implements Contextual {
	public static final Map<Integer, Platform<?>> instance = new ConcurrentHashMap<Integer, Platform<?>>();

	protected final String name;
	protected final int idPlatform;
	protected final Map<String, ChoreosSystem<D>> systems = new ConcurrentHashMap<String, ChoreosSystem<D>>();
	protected final Map<String, D> handledSystems = new HashMap<String, D>();
	protected final Map<String, AsyncPrimitive<?, ?, ?>> activePrimitives = new ConcurrentHashMap<String, AsyncPrimitive<?, ?, ?>>();
	protected GAPrimitiveInterpreter<D> interpreter;

	public Platform(String name, int idPlatform) {
		this.name = name;
		this.idPlatform = idPlatform;
		instance.put(idPlatform, this);
	}

	public static Platform<?> getInstance(int idPlatform) {
		return instance.get(idPlatform);
	}

	public int getIdPlatform() {
		return idPlatform;
	}

	/**
	 * The description each handle was set up on.
	 */
	public Map<String, D> getHandledSystems() {
		return handledSystems;
	}

	public Map<String, AsyncPrimitive<?, ?, ?>> getActivePrimitives() {
		return activePrimitives;
	}

	public GAPrimitiveInterpreter<D> getInterpreter() {
		return interpreter;
	}

	public void setInterpreter(GAPrimitiveInterpreter<D> interpreter) {
		this.interpreter = interpreter;
	}

	public ChoreosSystem<D> getSystem(TSystemID id) {
		return systems.get(id.getId());
	}

	/**
	 * Deploys a description: the platform's connection managers open a connection for it.
	 */
	@SuppressWarnings("unchecked")
	public ChoreosSystem<D> deploy(D definition) throws ConnectionException {
		SynchronousConnectionManager.instance.get(idPlatform).openConnection(definition);
		AsynchronousConnectionManager.instance.get(idPlatform).openConnection(definition);
		ChoreosSystem<D> system = new ChoreosSystem<D>(definition);
		systems.put(definition.getId().getId(), system);
		return system;
	}

	public Thread execute(MiddlewarePrimitive primitive, PrimitiveFactory<?, ?> factory, ThreadScheduling scheduling,
			String handle) {
		return execute(new MiddlewarePrimitive[] { primitive }, factory, scheduling, handle);
	}

	/**
	 * Starts a thread that runs each primitive's setUp (in the setup phase), process and
	 * afterProcess (in the after-process phase). With CREATE the asynchronous primitive is then
	 * kept under the handle; otherwise each primitive goes back to the factory. A failure goes to
	 * the Logging aspect.
	 */
	public Thread execute(final MiddlewarePrimitive[] primitives, final PrimitiveFactory<?, ?> factory,
			final ThreadScheduling scheduling, final String handle) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				boolean kept = false;
				try {
					try {
						for (MiddlewarePrimitive primitive : primitives) {
							if (primitive.isSetupPhase()) {
								primitive.setUp();
							}
							primitive.process();
							if (primitive.isAfterProcessPhase()) {
								primitive.afterProcess();
							}
						}
						if (scheduling == ThreadScheduling.CREATE) {
							activePrimitives.put(handle, (AsyncPrimitive<?, ?, ?>) primitives[0]);
							kept = true;
						}
					} finally {
						if (!kept) {
							for (MiddlewarePrimitive primitive : primitives) {
								factory.release(primitive);
							}
						}
					}
				} catch (ChoreosException e) {
					Logging.aspectOf().logFailure(Platform.this, e);
				}
			}
		}, name + " " + scheduling);
		thread.start();
		return thread;
	}
}
