package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.TSLogging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.InvocationException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * Classe abstraite représentant le primitive Out (générique de protocole).
 * @param <IO> Types des messages échangé
 * @param <D> Type de la définition
 */
public abstract class Out<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<IO>> extends TSSynchronousPrimitive<IO, D, D1, D2, D3, T> implements TSPrimitive {
	
	/**
	 * le tuple que l'on désire stocker
	 */
	protected DOMElement tuple;
	
	/**
	 * la durée de vie du tuple stocké dans le système
	 */
	protected int lease;
	
	/**
	 * Point de jonction statique de l'appel à performOut (aspect TSLogging).
	 */
	private static JoinPoint.StaticPart performOutCall;
	
	static {
		// The static part must exist before process() builds a join point from it, so it is filled
		// in while the class loads.
		describePerformOutCall();
	}
	
	/**
	 * Initialisation de l'Id d'exchange, template_id et id de la plateforme et un primitive.
	 * @param idEx Id d'échange
	 * @param idPlatform Id de la plateforme
	 * @param definition Definition cachée
	 * @param template Template cachée
	 * @param tuple Tuple que l'on désire envoyer
	 */
	public void init(String idEx, int idPlatform, D definition, CachedScope scope, CachedTemplate template, DOMElement tuple, int lease) {
		// The parent fields are set first. tuple and lease belong to this class only.
		super.init(idEx, idPlatform, definition, scope, template);
		this.tuple = tuple;
		this.lease = lease;
	}
	
	/**
	 * Un-initialisation des champs.
	 */
	@Override
	public void uninit() {
		super.uninit();
		tuple = null;
		// -1 marks the lease as unset until the next init or setLease.
		lease = -1;
	}

	/**
	 * Retourne le tuple
	 * @return Le tuple
	 */
	public DOMElement getTuple() {
		return tuple;
	}

	/**
	 * Modifie le tuple
	 * @param tuple Le nouveau tuple
	 */
	public void setTuple(DOMElement tuple) {
		this.tuple = tuple;
	}
	
	/**
	 * @return the lease
	 */
	public int getLease() {
		return lease;
	}

	/**
	 * @param lease the lease to set
	 */
	public void setLease(int lease) {
		this.lease = lease;
	}

	/**
	 * Realisation du out.
	 */
	@Override
	public void process() throws PrimitiveException {
		try {	
			invocation.setInputType(templateTarget.getTemplate().getTuple()); // On converit le message en fonction du type adéquat
			
			// The tuple is converted with the builder of this platform. The input type was set on
			// the invocation just before.
			DOMInputOutputBuilder builder = DOMInputOutputBuilder.getInstance(idPlatform);
			Object tInput = prepareInputMessage(invocation, tuple, builder);
			invocation.setInput((IO)tInput);
			
			// Any exception from the advice or from performOut reaches the caller wrapped in an
			// InvocationException.
			try {
				// The join point carries this instance as caller and target and the invocation as
				// argument, so the TSLogging advice sees the invocation before performOut sends
				// it.
				JoinPoint point = Factory.makeJP(performOutCall, this, this, invocation);
				TSLogging.aspectOf().logOut(point);
				performOut(invocation);
			} catch (Exception e) {
				throw new InvocationException(e);
			}
		} catch (ChoreosException e) {
			// The Logging advice records the failure, then the same exception is rethrown
			// unchanged.
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}
	
	/**
	 * La réalisation du mécanisme de communication est
	 * délégué aux implantations.
	 *
	 * @throws Exception
	 */
	protected abstract void performOut(T invocation)
			throws Exception;

	/**
	 * Retourne les Id du primitive out.
	 */
	@Override
	public String[] getIds() {
		// Builds "out_" + tuplespace + "_" + scope + "_" + template. Without a scope the segment
		// is empty, so tuplespace "ts" with template "t1" gives "out_ts__t1".
		String tId = tuplespace.getId();
		String sId = "";
		if (scope != null) {
			sId = scope.getId();
		}
		String tmplId = template.getId();
		return new String[] { "out_" + tId + "_" + sId + "_" + tmplId };
	}

	/**
	 * This must build the same string as getIds for the same ids, so that an id computed without
	 * an instance matches the instance's id.
	 */
	public static String getId(TSystemID tuplespace, TScopeID scopeId, TSubscopeID templateId) {
		String tId = tuplespace.getId();
		String sId = "";
		if (scopeId != null) {
			sId = scopeId.getId();
		}
		String tmplId = templateId.getId();
		return "out_" + tId + "_" + sId + "_" + tmplId;
	}

	/**
	 * Describes the call to performOut once for the whole class. Every join point built in
	 * process() reuses it.
	 */
	private static void describePerformOutCall() {
		Factory factory = new Factory("Out.java", Out.class);
		performOutCall = factory.makeSJP("method-call",
				factory.makeMethodSig("404", "performOut",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction", "arg0",
				"java.lang.Exception", "void"), 137);
	}
}
