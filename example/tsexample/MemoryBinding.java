/*
 * Binds the generic tuple-space primitives to InMemoryTupleSpace. Each MemoryPlatform owns one
 * space, and every primitive and connection reaches it through space(idPlatform), which looks the
 * platform up in Platform's static registry; a MemoryPlatform must therefore exist before any of
 * them runs. MemoryPrimitiveFactory supplies the five synchronous primitives. Each of them passes
 * the tuple space id, scope id and template id straight to the space and places the result in its
 * interaction. MemoryAsynchronousConnection turns space subscriptions into notifications for a
 * handle. MemoryInputOutputBuilder checks tuples against their declared type in both directions.
 */
package tsexample;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.AsynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSAsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSAsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSConnectionThread;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSSynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSSynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSAsynchronousPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTupleSpace;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

import inmemory.InMemoryTupleSpace;

/**
 * A binding of the tuple-space layer over the in-memory tuple space: each platform has its own
 * space, and tuples are DOM elements.
 */
public final class MemoryBinding {
	private MemoryBinding() {
	}

	static InMemoryTupleSpace<DOMElement> space(int idPlatform) {
		// If no platform is registered under the id, the cast of null succeeds and reading space
		// throws NullPointerException. If the id belongs to another kind of platform, the cast
		// throws ClassCastException.
		return ((MemoryPlatform) Platform.getInstance(idPlatform)).space;
	}

	static String idOf(TScopeID scope) {
		// A message with no subscope passes a null scope id through to the space.
		return scope == null ? null : scope.getId();
	}

	/**
	 * The value a get found; none within the timeout fails the get, which then gives no answer.
	 */
	static <V> V found(V value) {
		if (value == null) {
			// A null from the space's read or take becomes this unchecked exception. It is not a
			// ChoreosException, so Platform.execute's handler does not log it; its finally block
			// still releases the primitive.
			throw new IllegalStateException("No tuple within the timeout");
		}
		return value;
	}

	public static class MemoryPlatform extends TSPlatform<CachedTSDLDefinition<TTupleSpace>> {
		/**
		 * One space per platform instance; it is shared by all primitives and connections that
		 * carry this platform's id.
		 */
		final InMemoryTupleSpace<DOMElement> space = new InMemoryTupleSpace<DOMElement>();

		public MemoryPlatform(String name, int idPlatform) throws ChoreosInternalException {
			// The super constructor registers this platform in Platform.instance, and space()
			// depends on that registration.
			super(name, idPlatform);
		}
	}

	public static class MemoryOut extends Out<DOMElement, CachedTSDLDefinition<?>, TSystemID, TScopeID, TSubscopeID, SynchronousInteraction<DOMElement>> {
		@Override
		protected void performOut(SynchronousInteraction<DOMElement> invocation) {
			// Writes the interaction's input tuple under the primitive's tuple space, scope and
			// template ids, with the primitive's lease.
			space(idPlatform).out(tuplespace.getId(), idOf(scope), template.getId(), invocation.getInput(), lease);
		}
	}

	public static class MemoryRead extends Read<DOMElement, CachedTSDLDefinition<?>, TSystemID, TScopeID, TSubscopeID, SynchronousInteraction<DOMElement>> {
		@Override
		protected void performRead(SynchronousInteraction<DOMElement> invocation) throws InterruptedException {
			// The read may wait up to timeout and can be interrupted. A null result is turned into
			// a failure by found.
			invocation.setOutput(found(space(idPlatform).read(tuplespace.getId(), idOf(scope), template.getId(), timeout)));
		}
	}

	public static class MemoryTake extends Take<DOMElement, CachedTSDLDefinition<?>, TSystemID, TScopeID, TSubscopeID, SynchronousInteraction<DOMElement>> {
		@Override
		protected void performTake(SynchronousInteraction<DOMElement> invocation) throws InterruptedException {
			// Follows the same path as MemoryRead, but calls the space's take.
			invocation.setOutput(found(space(idPlatform).take(tuplespace.getId(), idOf(scope), template.getId(), timeout)));
		}
	}

	public static class MemoryReadAll extends ReadAll<DOMElement, CachedTSDLDefinition<?>, TSystemID, TScopeID, TSubscopeID, SynchronousInteraction<ArrayList<DOMElement>>> {
		@Override
		protected void performReadAll(SynchronousInteraction<ArrayList<DOMElement>> invocation) {
			// The space's result is copied into the ArrayList that the interaction's type
			// requires. An empty result gives an empty list, not a failure, because found is not
			// applied.
			invocation.setOutput(new ArrayList<DOMElement>(space(idPlatform).readAll(tuplespace.getId(), idOf(scope), template.getId())));
		}
	}

	public static class MemoryTakeAll extends TakeAll<DOMElement, CachedTSDLDefinition<?>, TSystemID, TScopeID, TSubscopeID, SynchronousInteraction<ArrayList<DOMElement>>> {
		@Override
		protected void performTakeAll(SynchronousInteraction<ArrayList<DOMElement>> invocation) {
			// Same copy as in MemoryReadAll; nothing matching also gives an empty list here.
			invocation.setOutput(new ArrayList<DOMElement>(space(idPlatform).takeAll(tuplespace.getId(), idOf(scope), template.getId())));
		}
	}

	public static class MemoryPrimitiveFactory extends TSPrimitiveFactory<DOMElement, CachedTSDLDefinition<?>, TSystemID, TScopeID, TSubscopeID, SynchronousInteraction<DOMElement>, AsynchronousInteraction<DOMElement>, SynchronousInteraction<ArrayList<DOMElement>>> {
		public MemoryPrimitiveFactory(int idPlatform) {
			super(idPlatform);
			// Registers the memory class of each primitive kind with the base factory; the build
			// methods below create instances of these same classes.
			outClass = MemoryOut.class;
			readClass = MemoryRead.class;
			readAllClass = MemoryReadAll.class;
			takeClass = MemoryTake.class;
			takeAllClass = MemoryTakeAll.class;
		}

		@Override
		protected MemoryOut buildOut() {
			return new MemoryOut();
		}

		@Override
		protected MemoryRead buildRead() {
			return new MemoryRead();
		}

		@Override
		protected MemoryReadAll buildReadAll() {
			return new MemoryReadAll();
		}

		@Override
		protected MemoryTake buildTake() {
			return new MemoryTake();
		}

		@Override
		protected MemoryTakeAll buildTakeAll() {
			return new MemoryTakeAll();
		}

		@Override
		protected SynchronousInteraction<DOMElement> buildExchange() {
			// Single-tuple interaction used by out, read and take, matching the factory's fifth
			// type parameter.
			return new SynchronousInteraction<DOMElement>("exchange", idPlatform);
		}

		@Override
		protected SynchronousInteraction<ArrayList<DOMElement>> buildMultipleExchange() {
			// List interaction used by readAll and takeAll.
			return new SynchronousInteraction<ArrayList<DOMElement>>("exchanges", idPlatform);
		}
	}

	public static class MemorySynchronousConnectionManager extends TSSynchronousConnectionManager<CachedTSDLDefinition<?>, MemorySynchronousConnection> {
		public MemorySynchronousConnectionManager(int idPlatform) {
			super(idPlatform);
		}

		@Override
		protected MemorySynchronousConnection buildConnection(CachedTSDLDefinition<?> definition) {
			// Each deployed definition gets its own synchronous connection bound to this platform.
			return new MemorySynchronousConnection(definition, idPlatform);
		}
	}

	public static class MemorySynchronousConnection extends TSSynchronousConnection<CachedTSDLDefinition<?>, TScopeID, TSubscopeID> {
		public MemorySynchronousConnection(CachedTSDLDefinition<?> definition, int idPlatform) {
			super(definition, idPlatform);
		}

		@Override
		protected MemoryConnectionThread buildThread(String threadId) {
			return new MemoryConnectionThread(threadId, idPlatform);
		}
	}

	public static class MemoryConnectionThread extends TSConnectionThread<DOMElement, SynchronousInteraction<DOMElement>, SynchronousInteraction<ArrayList<DOMElement>>, TScopeID, TSubscopeID> {
		public MemoryConnectionThread(String connId, int idPlatform) {
			super(connId, idPlatform);
		}

		@Override
		public void createExchangeAll(String resourcesId, SynchronousInteraction<ArrayList<DOMElement>> exchange) {
			// Only records the exchange under resourcesId in the inherited exchanges map; a second
			// call with the same id replaces the earlier exchange.
			exchanges.put(resourcesId, exchange);
		}
	}

	public static class MemoryAsynchronousConnectionManager extends TSAsynchronousConnectionManager<CachedTSDLDefinition<?>, TScopeID, TSubscopeID, MemoryAsynchronousConnection> {
		public MemoryAsynchronousConnectionManager(int idPlatform) {
			super(idPlatform);
		}

		@Override
		protected MemoryAsynchronousConnection buildConnection(CachedTSDLDefinition<?> definition) {
			// The definition is not passed on; the connection later reads the system id from each
			// primitive's own definition through systemOf.
			return new MemoryAsynchronousConnection(idPlatform);
		}
	}

	/**
	 * Subscribes to the space when a primitive is activated, and unsubscribes when it is
	 * desactivated; each tuple written is a notification for the primitive's handle.
	 */
	@SuppressWarnings("rawtypes")
	public static class MemoryAsynchronousConnection extends TSAsynchronousConnection<TSAsynchronousPrimitive> {
		/**
		 * Maps each handle to its subscriber, because unsubscribe must be given the same
		 * subscriber object that subscribe received. Being a ConcurrentHashMap, it throws
		 * NullPointerException on a null handle.
		 */
		private final Map<String, InMemoryTupleSpace.Subscriber<DOMElement>> subscriptions = new ConcurrentHashMap<String, InMemoryTupleSpace.Subscriber<DOMElement>>();

		public MemoryAsynchronousConnection(int idPlatform) {
			super(idPlatform);
		}

		@Override
		public void activate(TSAsynchronousPrimitive primitive) throws ConnectionException {
			super.activate(primitive);
			final String handle = primitive.getHandle();
			// The subscriber ignores the tuple itself and reports only the handle. Exceptions are
			// printed here so that they do not propagate into the space's delivery of the tuple.
			InMemoryTupleSpace.Subscriber<DOMElement> subscriber = tuple -> {
				try {
					notificationArrived(handle, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
			subscriptions.put(handle, subscriber);
			// Subscribes on the same system, scope and template triple that MemoryOut writes to,
			// so a post on that triple notifies this handle.
			space(idPlatform).subscribe(systemOf(primitive), idOf(primitive.getScope()), primitive.getTemplate().getId(), subscriber);
		}

		@Override
		public void desactivateAsync(String handle) throws ConnectionException {
			// For a handle that was never activated this gives null, and the next line then throws
			// NullPointerException.
			TSAsynchronousPrimitive primitive = activatedIncomings.get(handle);
			// The triple is recomputed from the primitive and must equal the one used in activate;
			// the subscriber is removed from the map in the same call.
			space(idPlatform).unsubscribe(systemOf(primitive), idOf(primitive.getScope()), primitive.getTemplate().getId(), subscriptions.remove(handle));
			super.desactivateAsync(handle);
		}

		private static String systemOf(TSAsynchronousPrimitive primitive) {
			// The system id is the definition's id, the same key under which Platform.deploy
			// stores the system.
			return ((CachedDefinition<?>) primitive.getDefinition()).getId().getId();
		}
	}

	/**
	 * Checks a tuple against its type: the element's name and the fields it must hold.
	 */
	public static class MemoryInputOutputBuilder extends DOMInputOutputBuilder {
		public MemoryInputOutputBuilder(int idPlatform) {
			super(idPlatform);
		}

		@Override
		public DOMElement toDOM(Object value, TArgument type, CachedDefinition definition, Object[] args) throws DataException {
			// A value that is not a DOMElement fails here with ClassCastException rather than
			// DataException.
			return check((DOMElement) value, type);
		}

		@Override
		public Object fromDOM(DOMElement element, TArgument type, CachedDefinition definition, Object[] args) throws DataException {
			return check(element, type);
		}

		private static DOMElement check(DOMElement tuple, TArgument type) throws DataException {
			// Names are compared exactly. For example, for a type named order with field id,
			// <order><id>1</id></order> passes and <item> is rejected.
			if (!type.getName().equals(tuple.getName())) {
				throw new DataException("A " + tuple.getName() + " is not a " + type.getName() + " tuple");
			}
			for (String field : type.getField()) {
				// dom4j's element(name) looks only at direct children, so a field nested deeper
				// does not count; extra children are allowed.
				if (tuple.element(field) == null) {
					throw new DataException("A " + type.getName() + " tuple needs a " + field);
				}
			}
			return tuple;
		}
	}
}
