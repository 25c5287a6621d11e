/*
 * Builds one platform from the part classes given to the constructor. setup draws a fresh id from
 * a static counter and registers a logger under it. It then builds the platform, the optional
 * parts, the primitive factory and the interpreter by reflection, all with that same id. Parts
 * that register themselves by id in their constructors, as the connection managers and the DOM
 * builder do, can therefore be found by that id. Any reflective failure reaches the caller as a
 * ChoreosInternalException.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.AbstractLogging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.ObjectFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;
import org.slf4j.LoggerFactory;

/**
 * Sets up a platform from the classes of its parts.
 */
@SuppressWarnings("rawtypes")
public class SystemFactory {
	/** Builds the generic messages and answers. */
	public static final GAMessageFactory gaMessageFactory = new GAMessageFactory();

	/**
	 * Static, so ids are unique across every SystemFactory in the JVM: the first setup gets 0, the
	 * next 1, and so on.
	 */
	private static final AtomicInteger nextIdPlatform = new AtomicInteger();

	protected final String platformName;
	protected final Class<? extends Platform> platformApi;
	protected final Class<? extends SynchronousConnectionManager> outgoingConnectionManagerApi;
	protected final Class<? extends AsynchronousConnectionManager> incomingConnectionManagerApi;
	/**
	 * This, and each of the other four classes that setup builds in its loop, may be null; the
	 * null ones are skipped.
	 */
	protected final Class<?> connectionManagerApi;
	protected final Class<? extends DOMInputOutputBuilder> inputOutputBuilderClass;
	protected final Class<? extends GAPrimitiveInterpreter> primitiveInterpreter;
	protected final Class<? extends PrimitiveFactory> primitiveFactory;
	protected final Class<?> esbCommunicationManager;
	protected final TCoupling coupling;

	public SystemFactory(String platformName, Class<? extends Platform> platformApi,
			Class<? extends SynchronousConnectionManager> outgoingConnectionManagerApi,
			Class<? extends AsynchronousConnectionManager> incomingConnectionManagerApi, Class<?> connectionManagerApi,
			Class<? extends DOMInputOutputBuilder> inputOutputBuilderClass,
			Class<? extends GAPrimitiveInterpreter> primitiveInterpreter, Class<? extends PrimitiveFactory> primitiveFactory,
			Class<?> esbCommunicationManager, TCoupling coupling) {
		this.platformName = platformName;
		this.platformApi = platformApi;
		this.outgoingConnectionManagerApi = outgoingConnectionManagerApi;
		this.incomingConnectionManagerApi = incomingConnectionManagerApi;
		this.connectionManagerApi = connectionManagerApi;
		this.inputOutputBuilderClass = inputOutputBuilderClass;
		this.primitiveInterpreter = primitiveInterpreter;
		this.primitiveFactory = primitiveFactory;
		this.esbCommunicationManager = esbCommunicationManager;
		this.coupling = coupling;
	}

	/**
	 * Takes the next platform id, registers the platform's logger parentLogger.platformName, and
	 * makes each part for that id. The optional parts (connectionManagerApi, the ESB
	 * communication manager) are made only when given.
	 */
	@SuppressWarnings("unchecked")
	public Platform setup(String parentLogger) throws ChoreosInternalException {
		int idPlatform = nextIdPlatform.getAndIncrement();
		// With parentLogger "root" and platformName "p", the logger is named "root.p". The id is
		// used up and the logger stays registered even if a later step fails.
		AbstractLogging.loggers.put(idPlatform, LoggerFactory.getLogger(parentLogger + "." + platformName));
		try {
			// The platform class needs a public (String, int) constructor; otherwise
			// NoSuchMethodException is wrapped below.
			Platform platform = platformApi.getConstructor(String.class, int.class).newInstance(platformName, idPlatform);
			// The instances are not kept here, so each part stays reachable only through what its
			// own constructor does, such as the static registries keyed by id. They are all built
			// before the interpreter.
			for (Class<?> part : Arrays.asList(outgoingConnectionManagerApi, incomingConnectionManagerApi,
					connectionManagerApi, inputOutputBuilderClass, esbCommunicationManager)) {
				if (part != null) {
					// Each non-null part needs a public constructor taking only the platform id.
					part.getConstructor(int.class).newInstance(idPlatform);
				}
			}
			PrimitiveFactory factory = primitiveFactory.getConstructor(int.class).newInstance(idPlatform);
			// Takes the first public constructor, and getConstructors gives them in no set order.
			// The interpreter class is therefore expected to declare a single public constructor
			// taking the factory, the description class and the id.
			platform.setInterpreter((GAPrimitiveInterpreter) primitiveInterpreter.getConstructors()[0]
					.newInstance(factory, descriptionClass(), idPlatform));
			return platform;
		} catch (ReflectiveOperationException e) {
			// This also covers InvocationTargetException, thrown when a constructor itself throws.
			throw new ChoreosInternalException(e);
		}
	}

	/**
	 * The description class, the type argument of the platform class.
	 */
	private Class<?> descriptionClass() {
		// For a platform class declared as extending Base<Desc>, this yields Desc, and for
		// Base<Desc<X>> the raw Desc. The platform class must directly extend a parameterized
		// class, or the cast throws ClassCastException.
		Type type = ((ParameterizedType) platformApi.getGenericSuperclass()).getActualTypeArguments()[0];
		return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
	}

	/**
	 * Builds the generic messages: factory is their ObjectFactory.
	 */
	public static class GAMessageFactory {
		/**
		 * The shared JAXB object factory; AsyncPrimitive uses it to make its set-handle answers.
		 */
		public final ObjectFactory factory = new ObjectFactory();

		public TData buildTData(DOMElement[] elements) {
			TData data = factory.createTData();
			// Elements are appended in array order; an empty array gives a TData with no content.
			data.getAny().addAll(Arrays.asList(elements));
			return data;
		}
	}
}
