/*
 * Base of the interpreters that turn the bus's generic messages into platform primitives. Its
 * helpers map a message's scope parts onto description ids: the mainscope becomes the system id,
 * the subscope the scope id, and the subsubscope the template id. getSystem resolves a system
 * through the static Platform registry, and convertData copies a message's data into dom4j
 * DOMElements. Subclasses implement the six interpret overloads, each giving back a GAFuture. The
 * callbacks and notificationPolicies maps hold what the bus side registers, keyed by callback id
 * and by handle.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.DOMReader;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TSubscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TSubsubscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the bus's generic messages into a platform's primitives. The bus side registers its
 * callbacks and the notification policy of each handle before it sends getAsync.
 */
public abstract class GAPrimitiveInterpreter<D extends CachedDefinition<?>> {
	protected final Class<D> clazz;
	protected final int idPlatform;
	/**
	 * Keyed by the id that a getAsync message names in its callback attribute; registering the
	 * same id again replaces the earlier callback.
	 */
	protected final HashMap<String, Callback> callbacks = new HashMap<String, Callback>();
	/**
	 * One policy per handle; setting it again overwrites the earlier one.
	 */
	protected final HashMap<String, TPolicy> notificationPolicies = new HashMap<String, TPolicy>();

	public GAPrimitiveInterpreter(Class<D> clazz, int idPlatform) {
		this.clazz = clazz;
		this.idPlatform = idPlatform;
	}

	public void registerCallback(String callbackId, Callback callback) {
		callbacks.put(callbackId, callback);
	}

	public void setNotificationPolicy(String handle, TPolicy policy) {
		notificationPolicies.put(handle, policy);
	}

	protected TSystemID getSystemId(TMainscope mainscope) {
		TSystemID id = new TSystemID();
		id.setId(mainscope.getId());
		return id;
	}

	/**
	 * The system deployed under the mainscope's id.
	 */
	protected ChoreosSystem<D> getSystem(TMainscope mainscope) throws UnknownIdException {
		@SuppressWarnings("unchecked")
		ChoreosSystem<D> system = (ChoreosSystem<D>) Platform.getInstance(idPlatform).getSystem(getSystemId(mainscope));
		if (system == null) {
			// An unknown mainscope id becomes a checked UnknownIdException for the caller.
			throw new UnknownIdException("No system deployed for the id " + mainscope.getId());
		}
		return system;
	}

	/**
	 * The scope id a subscope names; an absent one is null when optional.
	 */
	protected TScopeID getScopeId(TSubscope subscope, boolean optional) throws UnknownIdException {
		// For example, a message without a subscope gives null when optional is true, and
		// otherwise throws "The message names no scope".
		if (subscope == null) {
			return absent(optional, "scope");
		}
		TScopeID id = new TScopeID();
		id.setId(subscope.getId());
		return id;
	}

	/**
	 * The template id a subsubscope names; an absent one is null when optional.
	 */
	protected TSubscopeID getSubscopeId(TSubsubscope subsubscope, boolean optional) throws UnknownIdException {
		if (subsubscope == null) {
			return absent(optional, "template");
		}
		TSubscopeID id = new TSubscopeID();
		id.setId(subsubscope.getId());
		return id;
	}

	private static <I> I absent(boolean optional, String what) throws UnknownIdException {
		if (!optional) {
			throw new UnknownIdException("The message names no " + what);
		}
		return null;
	}

	/**
	 * The message's data as DOM elements the primitives can carry.
	 */
	protected DOMElement[] convertData(TData data) throws DataException {
		List<Element> elements = data.getAny();
		DOMElement[] converted = new DOMElement[elements.size()];
		try {
			// The reader uses DOMDocumentFactory so that it builds dom4j's DOM-flavoured nodes;
			// that is why the root element can be cast to DOMElement.
			DOMReader reader = new DOMReader(DOMDocumentFactory.getInstance());
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			for (int i = 0; i < converted.length; i++) {
				Document document = builder.newDocument();
				// A node from another document must be imported before it is appended. Each tuple
				// gets a fresh document and becomes that document's root.
				document.appendChild(document.importNode(elements.get(i), true));
				// The output keeps the data's order, and empty data gives an empty array.
				converted[i] = (DOMElement) reader.read(document).getRootElement();
			}
		} catch (ParserConfigurationException e) {
			// Only a parser configuration failure is mapped, and only its message is kept.
			throw new DataException(e.getMessage());
		}
		return converted;
	}

	/**
	 * The exchangeId is passed along with the message; Main gives each of its messages its own id.
	 */
	public abstract GAFuture interpret(TPost primitive, String exchangeId) throws ChoreosException;

	public abstract GAFuture interpret(TSetupGet primitive, String exchangeId) throws ChoreosException;

	public abstract GAFuture interpret(TGetSync primitive, String exchangeId) throws ChoreosException;

	public abstract GAFuture interpret(TGetAsync primitive, String exchangeId) throws ChoreosException;

	public abstract GAFuture interpret(TEndGetAsync primitive, String exchangeId) throws ChoreosException;

	public abstract GAFuture interpret(TEndGet primitive, String exchangeId) throws ChoreosException;
}
