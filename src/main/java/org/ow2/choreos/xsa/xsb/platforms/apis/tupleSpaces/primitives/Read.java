package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.TSLogging;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * Classe abstraite représentant le primitive read (générique de protocole).
 * @param <IO> Types des messages échangé
 * @param <D> Type de la définition
 */
public abstract class Read<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<IO>> extends TSSynchronousGetPrimitive<IO, D, D1, D2, D3, T> implements TSPrimitive {

	/**
	 * Point de jonction statique de l'appel à performRead (aspect TSLogging).
	 */
	private static JoinPoint.StaticPart performReadCall;
	
	static {
		// The static part must be built before performGet can make a join point from it.
		describePerformReadCall();
	}

	/**
	 * Initialisation de l'Id d'exchange, template_id et id de la plateforme et un primitive.
	 * @param idEx Id d'échange
	 * @param idPlatform Id de la plateforme
	 * @param definition Definition cachée
	 * @param template Template cachée
	 * @param timeout Timeout
	 */
	public void init(String idEx, int idPlatform, D definition, CachedScope scope, CachedTemplate template, int timeout) {
		// A read passes TPolicy.COPY to the get primitive, where ReadAll passes COPY_ALL. The
		// policy is fixed here and the caller cannot choose it.
		super.init(idEx, idPlatform, definition, scope, template, TPolicy.COPY, timeout);
	}
	
	/**
	 * La réalisation du mécanisme de communication est
	 * délégué aux implantations.
	 *
	 * @param invocation L'invocation d'opération
	 *
	 * @throws Exception
	 */
	@Override
	protected void performGet(T invocation) throws Exception {
		// performGet is the hook the get primitive calls. The TSLogging advice runs with the
		// invocation before performRead, so every read is logged before it is sent.
		JoinPoint point = Factory.makeJP(performReadCall, this, this, invocation);
		TSLogging.aspectOf().logRead(point);
		performRead(invocation);
	}
	
	/**
	 * La réalisation du mécanisme de communication est
	 * délégué aux implantations.
	 *
	 * @param invocation
	 *
	 * @throws Exception
	 */
	protected abstract void performRead(T invocation)
			throws Exception;

	/**
	 * Builds "read_" + tuplespace + "_" + scope + "_" + template. A null scope leaves an empty
	 * segment, e.g. "read_ts__t1".
	 */
	public static String getId(TSystemID tuplespace, TScopeID scopeId, TSubscopeID templateId) {
		String tId = tuplespace.getId();
		String sId = "";
		if (scopeId != null) { sId = scopeId.getId(); }
		
		String tmplId = templateId.getId();
		return "read_" + tId + "_" + sId + "_" + tmplId;
	}
	
	/**
	 * Same prefix as ReadAll.
	 */
	@Override
	protected String getPrefixName() { return "_read_"; }

	/**
	 * Describes the call to performRead once for the whole class. Each performGet reuses it.
	 */
	private static void describePerformReadCall() {
		Factory factory = new Factory("Read.java", Read.class);
		performReadCall = factory.makeSJP("method-call",
				factory.makeMethodSig("404", "performRead",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction", "arg0",
				"java.lang.Exception", "void"), 65);
	}
}
