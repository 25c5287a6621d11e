/*
 * Runs a small demonstration of the tuple-space interpreter over the in-memory binding. start
 * builds a platform and deploys tuplespace.xml. message and its helpers build generic messages by
 * unmarshalling hand-written XML, and main sends them one by one through the interpreter, printing
 * each answer through print. The order of calls matters: setupGet opens handle h1 before getSync,
 * getAsync and endGet use it, and the printer callback and h1's notification policy are registered
 * before getAsync. The run ends with a getSync on h9, which no setupGet opened, and catches a
 * ChoreosException if one is thrown.
 */
package tsexample;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.ObjectFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTupleSpace;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

import tsexample.MemoryBinding.MemoryAsynchronousConnectionManager;
import tsexample.MemoryBinding.MemoryInputOutputBuilder;
import tsexample.MemoryBinding.MemoryPlatform;
import tsexample.MemoryBinding.MemoryPrimitiveFactory;
import tsexample.MemoryBinding.MemorySynchronousConnectionManager;

/**
 * Sets up a tuple-space platform over the in-memory space, deploys tuplespace.xml, and sends each
 * generic message through the platform's interpreter, printing each answer.
 */
public class Main {
	/**
	 * Sent as content by post and setupGet. The interpreter maps mainscope to the system id,
	 * subscope to the scope id and subsubscope to the template id, and it looks systems up by the
	 * mainscope id. That id must therefore equal the id of the description that start deploys.
	 */
	static final String SCOPE = "<scope><mainscope id='shop'/><subscope id='orders'/><subsubscope id='order'/></scope>";

	/**
	 * Sets the platform up and deploys the example's description on it.
	 */
	@SuppressWarnings("unchecked")
	public static TSPlatform<CachedTSDLDefinition<TTupleSpace>> start(String parentLogger) throws Exception {
		// The memory classes of MemoryBinding are handed over by class, so the factory
		// instantiates them itself; setup takes the parent logger name and gives back the
		// platform.
		TSPlatform<CachedTSDLDefinition<TTupleSpace>> platform = new TSSystemFactory("memory", MemoryPlatform.class,
				MemorySynchronousConnectionManager.class, MemoryAsynchronousConnectionManager.class, null,
				MemoryInputOutputBuilder.class, TSPrimitiveInterpreter.class, MemoryPrimitiveFactory.class, null,
				TCoupling.VERY_WEAK).setup(parentLogger);
		// Reads tuplespace.xml from beside Main on the classpath. The cast is needed because
		// unmarshal returns Object, and a missing resource makes unmarshal fail on a null URL.
		JAXBElement<TTupleSpace> description = (JAXBElement<TTupleSpace>) JAXBContext
				.newInstance(org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.ObjectFactory.class).createUnmarshaller()
				.unmarshal(Main.class.getResource("tuplespace.xml"));
		// Deploy looks up both connection managers by platform id, so it must come after setup has
		// built them; it then stores the system under the description's id.
		platform.deploy(new CachedTSDLDefinition<TTupleSpace>(description.getValue()));
		return platform;
	}

	/**
	 * Reads a generic message from its XML: its element, attributes and content.
	 */
	@SuppressWarnings("unchecked")
	public static <M> M message(String element, String attributes, String content) throws JAXBException {
		// For example, message("endGet", "handle='h1'", "") builds <m:endGet
		// xmlns:m='urn:xsb:gaMessage' handle='h1'></m:endGet>. Attributes and content are spliced
		// in unescaped, so they must already be well-formed XML.
		String xml = "<m:" + element + " xmlns:m='urn:xsb:gaMessage' " + attributes + ">" + content + "</m:" + element + ">";
		// The result type M is inferred at the call site, so a wrong element name only shows up as
		// a ClassCastException there; the casts in main also select the interpret overload.
		return ((JAXBElement<M>) JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
				.unmarshal(new StringReader(xml))).getValue();
	}

	/**
	 * Writes a message, an answer or data as XML.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String xml(Object value) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(ObjectFactory.class).createMarshaller();
		// Fragment mode leaves out the XML declaration, so each printed answer fits on one line.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
		StringWriter writer = new StringWriter();
		// The wrapper gives any value a root element named after its class, so, for example, a
		// TData prints as <TData>…</TData>.
		marshaller.marshal(new JAXBElement(new QName(value.getClass().getSimpleName()), value.getClass(), value), writer);
		return writer.toString();
	}

	static TPost post(String tuples) throws JAXBException {
		// Each post carries SCOPE, the given tuples inside data, and a fixed lease value of 60000.
		return message("post", "", SCOPE + "<data>" + tuples + "</data><lease><value>60000</value></lease>");
	}

	static TGetSync getSync(String handle, TPolicy policy) throws JAXBException {
		// The policy goes into the attribute through its toString, so that text must match the
		// form the message schema accepts; the timeout value is fixed at 1000.
		return message("getSync", "handle='" + handle + "' policy='" + policy + "'", "<timeout><value>1000</value></timeout>");
	}

	static void print(String what, GAFuture future) throws Exception {
		// getResponse first joins the primitive's thread; it returns null when no answer was
		// notified, and that is printed as "done".
		Object answer = future.getResponse();
		System.out.println(what + ": " + (answer == null ? "done" : xml(answer)));
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// The interpreter is cast to the tuple-space type so that the TS-specific message
		// overloads can be called on it.
		TSPrimitiveInterpreter<CachedTSDLDefinition<TTupleSpace>> interpreter = (TSPrimitiveInterpreter<CachedTSDLDefinition<TTupleSpace>>) start(
				"example").getInterpreter();
		print("post", interpreter.interpret(post("<order><id>1</id></order><order><id>2</id></order>"), "e1"));
		// Opens handle h1 on SCOPE; every later message for h1 depends on this setup.
		print("setupGet", interpreter.interpret((TSetupGet) message("setupGet", "handle='h1'", SCOPE), "e2"));
		// Every TPolicy value is tried on h1 in declaration order, all under the same exchange id
		// e3.
		for (TPolicy policy : TPolicy.values()) {
			print("getSync " + policy, interpreter.interpret(getSync("h1", policy), "e3"));
		}
		// The id "printer" must match the callback attribute of the getAsync below. The
		// JAXBException is caught inside because Callback.execute may only throw ESBException.
		interpreter.registerCallback("printer", data -> {
			try {
				System.out.println("callback: " + xml(data));
			} catch (JAXBException e) {
				e.printStackTrace();
			}
		});
		// h1's notification policy is set to COPY ahead of the getAsync that uses it.
		interpreter.setNotificationPolicy("h1", TPolicy.COPY);
		print("getAsync", interpreter.interpret((TGetAsync) message("getAsync", "handle='h1' callback='printer'", ""), "e4"));
		// This post arrives while h1's asynchronous get is active, so the subscription made by
		// MemoryAsynchronousConnection.activate hears it.
		print("post", interpreter.interpret(post("<order><id>3</id></order>"), "e5"));
		print("endGetAsync", interpreter.interpret((TEndGetAsync) message("endGetAsync", "handle='h1'", ""), "e6"));
		// Posted after endGetAsync, when h1 is no longer subscribed.
		print("post", interpreter.interpret(post("<order><id>4</id></order>"), "e7"));
		print("endGet", interpreter.interpret((TEndGet) message("endGet", "handle='h1'", ""), "e8"));
		try {
			// h9 was never set up, so this request takes the failure path.
			interpreter.interpret(getSync("h9", TPolicy.COPY), "e9");
		} catch (ChoreosException e) {
			System.out.println("getSync on a handle never set up: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}
}
