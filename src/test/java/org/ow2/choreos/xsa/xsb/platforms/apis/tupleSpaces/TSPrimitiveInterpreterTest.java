/*
 * Drives a tuple-space interpreter, started through Main for each test, with messages built by
 * Main.message, and checks its answers and exceptions. Small helpers wrap each message kind (post,
 * setupGet, getSync, getAsync, endGet, endGetAsync) and turn answers into lists of tuple texts. A
 * handle must be set up with setupGet before getSync or getAsync can use it. Most tests post
 * tuples, set up a handle on the same scope, then read them back under a TPolicy. Asynchronous
 * tests register a callback by name and set a notification policy on the handle before calling
 * getAsync.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.dom.DOMElement;
import org.junit.Before;
import org.junit.Test;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.NotAllowedPrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTupleSpace;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;
import org.w3c.dom.Element;

import tsexample.Main;

/**
 * post, setupGet, getSync, endGet, logging and ids, through the example's binding as its program
 * joins them.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TSPrimitiveInterpreterTest {
	// The subscope maps to the scope and the subsubscope to the template, which gives the ids
	// shop, orders and order; NOTICES has no subscope, so its template lies outside any scope.
	static final String ORDERS = "<mainscope id='shop'/><subscope id='orders'/><subsubscope id='order'/>";
	static final String NOTICES = "<mainscope id='shop'/><subsubscope id='notice'/>";

	TSPlatform<CachedTSDLDefinition<TTupleSpace>> platform;
	TSPrimitiveInterpreter<CachedTSDLDefinition<TTupleSpace>> interpreter;

	@Before
	public void start() throws Exception {
		// Each test gets a new platform, so tuples and handles from earlier tests are not seen.
		platform = Main.start("test");
		interpreter = (TSPrimitiveInterpreter<CachedTSDLDefinition<TTupleSpace>>) platform.getInterpreter();
	}

	GAFuture post(String scope, String tuples, String lease) throws Exception {
		// The lease element is either a value or forever; the returned future is waited on by
		// callers that need the tuples in place before reading.
		return interpreter.interpret((TPost) Main.message("post", "", "<scope>" + scope + "</scope><data>" + tuples
				+ "</data><lease>" + lease + "</lease>"), "post");
	}

	void postOrders(int... ids) throws Exception {
		String tuples = "";
		for (int id : ids) {
			tuples += "<order><id>" + id + "</id></order>";
		}
		// Waiting for the end keeps the tuples visible to the get that follows.
		post(ORDERS, tuples, "<forever/>").waitEnd();
	}

	TSetupGetResponse setupGet(String handle, String scope) throws Exception {
		return (TSetupGetResponse) interpreter
				.interpret((TSetupGet) Main.message("setupGet", "handle='" + handle + "'", "<scope>" + scope + "</scope>"), "setup")
				.getResponse();
	}

	GAFuture getSync(String handle, TPolicy policy, String timeout) throws Exception {
		return interpreter.interpret((TGetSync) Main.message("getSync", "handle='" + handle + "' policy='" + policy + "'",
				"<timeout>" + timeout + "</timeout>"), "get");
	}

	/**
	 * The text of each tuple a getSync answers, or null for no answer.
	 */
	List<String> tuples(String handle, TPolicy policy, String timeout) throws Exception {
		// A null response means no tuple came within the timeout.
		TGetSyncResponse response = (TGetSyncResponse) getSync(handle, policy, timeout).getResponse();
		if (response == null) {
			return null;
		}
		assertEquals(handle, response.getHandle());
		List<String> texts = new ArrayList<String>();
		for (Element tuple : response.getData().getAny()) {
			// getStringValue joins the element's text, so the tuple order with id 1 gives "1".
			texts.add(((DOMElement) tuple).getStringValue());
		}
		return texts;
	}

	List<String> tuples(String handle, TPolicy policy) throws Exception {
		// This is the default timeout: 300 inside a value element, so a get on an empty template
		// ends with no answer instead of blocking.
		return tuples(handle, policy, "<value>300</value>");
	}

	interface Call {
		void run() throws Exception;
	}

	static ChoreosException fails(Class<? extends ChoreosException> expected, Call call) throws Exception {
		try {
			call.run();
		} catch (ChoreosException e) {
			// The class must match exactly; a subclass of the expected exception fails the
			// assertion.
			assertEquals(expected, e.getClass());
			return e;
		}
		fail("expected " + expected.getSimpleName());
		// This is not reached, because fail throws; it only satisfies the return type.
		return null;
	}

	@Test(timeout = 10000)
	public void postPutsTuplesWithTheirLease() throws Exception {
		// A 200 lease against the forever lease of order 2 lets the sleep below expire only order
		// 1.
		post(ORDERS, "<order><id>1</id></order>", "<value>200</value>").waitEnd();
		postOrders(2);
		setupGet("h", ORDERS);
		assertEquals(asList("1", "2"), tuples("h", TPolicy.COPY_ALL));
		// The 400 sleep is twice the 200 lease, so order 1 has expired when the next COPY_ALL
		// runs.
		Thread.sleep(400);
		assertEquals(asList("2"), tuples("h", TPolicy.COPY_ALL));
		post(NOTICES, "<notice><text>open</text></notice>", "<forever/>").waitEnd();
		setupGet("n", NOTICES);
		// NOTICES exercises a template outside any scope, from post through to get.
		assertEquals(asList("open"), tuples("n", TPolicy.COPY));
	}

	@Test
	public void postRefusesTemplatesItMayNotReach() throws Exception {
		fails(NotAllowedPrimitiveException.class,
				() -> post("<mainscope id='shop'/><subsubscope id='log'/>", "<entry/>", "<forever/>"));
		fails(UnknownIdException.class,
				() -> post("<mainscope id='nowhere'/><subsubscope id='notice'/>", "<notice/>", "<forever/>"));
		assertEquals("No template found for the ids <TSubscopeID id=\"missing\"/>", fails(UnknownIdException.class,
				() -> post("<mainscope id='shop'/><subsubscope id='missing'/>", "<notice/>", "<forever/>")).getMessage());
		// A scope with no template id cannot name a template, so it counts as unknown.
		fails(UnknownIdException.class, () -> post("<mainscope id='shop'/>", "<notice/>", "<forever/>"));
	}

	@Test
	public void setupGetAnswersTheHandleInAScopeOrOutside() throws Exception {
		assertEquals("h1", setupGet("h1", ORDERS).getHandle());
		assertEquals("h2", setupGet("h2", NOTICES).getHandle());
	}

	@Test(timeout = 10000)
	public void getSyncAnswersPerPolicy() throws Exception {
		postOrders(1, 2, 3);
		setupGet("h", ORDERS);
		// With orders 1, 2 and 3 posted, COPY gives only the newest, 3, and leaves it in place.
		// COPY_ALL then gives all three. REMOVE takes 3, REMOVE_ALL takes the remaining 1 and 2,
		// and the final COPY_ALL finds an empty list, not null.
		assertEquals(asList("3"), tuples("h", TPolicy.COPY));
		assertEquals(asList("1", "2", "3"), tuples("h", TPolicy.COPY_ALL));
		assertEquals(asList("3"), tuples("h", TPolicy.REMOVE));
		assertEquals(asList("1", "2"), tuples("h", TPolicy.REMOVE_ALL));
		assertEquals(asList(), tuples("h", TPolicy.COPY_ALL));
	}

	@Test(timeout = 10000)
	public void getSyncWaitsOrEndsWithoutAnswer() throws Exception {
		setupGet("h", ORDERS);
		// Nothing has been posted, so the 300 timeout runs out and no answer comes.
		assertNull(tuples("h", TPolicy.COPY));
		// The post arrives 300 ms later from another thread while the main thread is blocked in a
		// wait-forever REMOVE. Any failure there is rethrown on that thread only.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				postOrders(7);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		assertEquals(asList("7"), tuples("h", TPolicy.REMOVE, "<wait/>"));
	}

	@Test
	public void getSyncChecksTheTemplateAndTheHandle() throws Exception {
		setupGet("h", NOTICES);
		// The notice template does not allow taking policies, so REMOVE and REMOVE_ALL are refused
		// while COPY works.
		fails(NotAllowedPrimitiveException.class, () -> getSync("h", TPolicy.REMOVE, "<wait/>"));
		fails(NotAllowedPrimitiveException.class, () -> getSync("h", TPolicy.REMOVE_ALL, "<wait/>"));
		fails(UnknownIdException.class, () -> getSync("unknown", TPolicy.COPY, "<wait/>"));
	}

	@Test
	public void endGetForgetsTheHandle() throws Exception {
		setupGet("h", ORDERS);
		// endGet has no response body; afterwards the handle is unknown to getSync.
		assertNull(interpreter.interpret((TEndGet) Main.message("endGet", "handle='h'", ""), "end").getResponse());
		fails(UnknownIdException.class, () -> getSync("h", TPolicy.COPY, "<wait/>"));
	}

	@Test(timeout = 30000)
	public void manyRequestsAllAnswer() throws Exception {
		setupGet("h", ORDERS);
		for (int i = 0; i < 20; i++) {
			postOrders(i);
		}
		// The assertion message names the policy and the index, so a missing answer points to the
		// exact call.
		for (TPolicy policy : TPolicy.values()) {
			for (int i = 0; i < 20; i++) {
				assertNotNull(policy + " " + i, tuples("h", policy));
			}
		}
	}

	@Test(timeout = 10000)
	public void primitivesAndFailuresReachThePlatformsLogger() throws Exception {
		// A platform named logtest makes its log lines carry the logtest.memory prefix that is
		// searched for below.
		platform = Main.start("logtest");
		interpreter = (TSPrimitiveInterpreter<CachedTSDLDefinition<TTupleSpace>>) platform.getInterpreter();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is captured with autoflush, so each line reaches the buffer, and it is
		// restored in finally even when a call fails.
		System.setErr(new PrintStream(log, true));
		try {
			postOrders(1);
			setupGet("h", ORDERS);
			tuples("h", TPolicy.COPY);
			tuples("h", TPolicy.COPY_ALL);
			tuples("h", TPolicy.REMOVE);
			// The first REMOVE took the only tuple, so this second one finds nothing; an error
			// entry from MemoryTake is expected below.
			tuples("h", TPolicy.REMOVE);
			tuples("h", TPolicy.REMOVE_ALL);
		} finally {
			System.setErr(err);
		}
		for (String primitive : new String[] { "Out", "Read", "ReadAll", "Take", "TakeAll" }) {
			// Each of the five primitives must have logged its own line, ending in a newline.
			assertTrue(primitive, log.toString().contains("logtest.memory - Performs a middleware " + primitive + "\n"));
		}
		assertTrue(log.toString().contains("ERROR logtest.memory - Failure in MemoryTake"));
	}

	@Test
	public void primitiveIdsKeepTheirForms() throws Exception {
		TSystemID shop = new TSystemID();
		shop.setId("shop");
		TScopeID orders = new TScopeID();
		orders.setId("orders");
		TSubscopeID order = new TSubscopeID();
		order.setId("order");
		CachedTSDLDefinition<?> definition = platform.getSystem(shop).getDefinition();
		CachedScope scope = definition.getScope(orders);
		CachedTemplate template = scope.getTemplate(order);
		TSPrimitiveFactory factory = interpreter.getFactory();

		// A lease of -1 is passed, and createOut returns an array of which only the first Out is
		// checked.
		Out out = factory.createOut("ids", definition, scope, template, new DOMElement[] { new DOMElement("order") }, -1)[0];
		assertEquals(Out.getId(shop, orders, order), out.getIds()[0]);
		Register register = factory.createRegister("ids", definition, null, scope, template, "h", TPolicy.COPY);
		// A Register's first id is the id derived from its handle alone, not from the system,
		// scope and template.
		assertEquals(Register.getHandleId("h"), register.getIds()[0]);

		TSSynchronousGetPrimitive[] gets = { factory.createRead("ids", definition, scope, template, 0),
				factory.createReadAll("ids", definition, scope, template, 0),
				factory.createTake("ids", definition, scope, template, 0),
				factory.createTakeAll("ids", definition, scope, template, 0) };
		String[] ids = { Read.getId(shop, orders, order), ReadAll.getId(shop, orders, order),
				Take.getId(shop, orders, order), TakeAll.getId(shop, orders, order) };
		// Read and ReadAll share one id form, and Take and TakeAll share another: the primitive
		// name followed by system, scope and template, joined by underscores.
		String[] expected = { "read_shop_orders_order", "read_shop_orders_order", "take_shop_orders_order",
				"take_shop_orders_order" };
		for (int i = 0; i < gets.length; i++) {
			assertEquals(expected[i], ids[i]);
			// The primitive's own first id is the static id with a leading underscore.
			assertEquals("_" + expected[i], gets[i].getIds()[0]);
		}
	}

	/**
	 * The texts of each notification's tuples, collected by a callback registered as "c".
	 */
	List<List<String>> notifications() {
		final List<List<String>> received = new ArrayList<List<String>>();
		// Registered under "c", the name that getAsync passes as its callback; each notification
		// adds one list of texts in arrival order.
		interpreter.registerCallback("c", data -> {
			List<String> texts = new ArrayList<String>();
			for (Element tuple : data.getAny()) {
				texts.add(((DOMElement) tuple).getStringValue());
			}
			received.add(texts);
		});
		return received;
	}

	GAFuture getAsync(String handle, String callback) throws Exception {
		return interpreter.interpret((TGetAsync) Main.message("getAsync", "handle='" + handle + "' callback='" + callback + "'", ""), "async");
	}

	void endGetAsync(String handle) throws Exception {
		interpreter.interpret((TEndGetAsync) Main.message("endGetAsync", "handle='" + handle + "'", ""), "end").waitEnd();
	}

	@Test(timeout = 10000)
	public void getAsyncNotifiesEachPostPerPolicy() throws Exception {
		TPolicy[] policies = { TPolicy.COPY, TPolicy.REMOVE, TPolicy.COPY_ALL, TPolicy.REMOVE_ALL };
		// For COPY_ALL the second post notifies both tuples, 1 and 2, since the first is still
		// there. REMOVE and REMOVE_ALL take what they notify, so nothing is left for the final
		// COPY_ALL.
		List<?>[] notified = { asList(asList("1"), asList("2")), asList(asList("1"), asList("2")), asList(asList("1"), asList("1", "2")),
				asList(asList("1"), asList("2")) };
		List<?>[] left = { asList("1", "2"), asList(), asList("1", "2"), asList() };
		for (int i = 0; i < policies.length; i++) {
			// Calling start again gives each policy a new platform and interpreter, so earlier
			// tuples and handles do not carry over.
			start();
			List<List<String>> received = notifications();
			setupGet("h", ORDERS);
			interpreter.setNotificationPolicy("h", policies[i]);
			assertEquals("h", ((TSetupGetResponse) getAsync("h", "c").getResponse()).getHandle());
			postOrders(1);
			postOrders(2);
			// The check comes straight after the posts, so the callbacks must already have run by
			// the time each post's waitEnd returns.
			assertEquals(policies[i].toString(), notified[i], received);
			assertEquals(policies[i].toString(), left[i], tuples("h", TPolicy.COPY_ALL));
		}
	}

	@Test
	public void getAsyncNeedsAKnownCallback() throws Exception {
		setupGet("h", ORDERS);
		interpreter.setNotificationPolicy("h", TPolicy.COPY);
		fails(UnknownIdException.class, () -> getAsync("h", "unknown"));
	}

	@Test(timeout = 30000)
	public void endGetAsyncStopsTheNotifications() throws Exception {
		List<List<String>> received = notifications();
		setupGet("h", ORDERS);
		interpreter.setNotificationPolicy("h", TPolicy.REMOVE);
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of getAsync and endGetAsync must leave no active notification behind.
			getAsync("h", "c").waitEnd();
			endGetAsync("h");
		}
		postOrders(1);
		assertEquals(asList(), received);
		// Under REMOVE, a surviving notification would have taken order 1, so finding it still
		// present confirms that no notification ran.
		assertEquals(asList("1"), tuples("h", TPolicy.COPY_ALL));
	}
}
