package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.ArrayList;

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
 * Classe abstraite représentant le primitive ReadAll (générique de protocole).
 * @param <IO> Types des messages échangé
 * @param <D> Type de la définition
 */
public abstract class ReadAll<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<ArrayList<IO>>> extends TSSynchronousGetAllPrimitive<IO, D, D1, D2, D3, T> {

	/**
	 * Point de jonction statique de l'appel à performReadAll (aspect TSLogging).
	 */
	private static JoinPoint.StaticPart performReadAllCall;
	
	static {
		// The static part must exist before performGet builds a join point from it.
		describePerformReadAllCall();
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
		// ReadAll passes TPolicy.COPY_ALL where Read passes COPY. The policy is fixed here and the
		// caller cannot choose it.
		super.init(idEx, idPlatform, definition, scope, template, TPolicy.COPY_ALL, timeout);
	}

	/**
	 * This is the get primitive's hook. The TSLogging advice sees the invocation before
	 * performReadAll runs.
	 */
	@Override
	protected void performGet(T invocation) throws Exception {
		JoinPoint point = Factory.makeJP(performReadAllCall, this, this, invocation);
		TSLogging.aspectOf().logReadAll(point);
		performReadAll(invocation);
	}
	
	/**
	 * La réalisation du mécanisme de communication est
	 * délégué aux implantations.
	 *
	 * @param invocation
	 *
	 * @throws Exception
	 */
	protected abstract void performReadAll(T invocation)
			throws Exception;
	

	/**
	 * Uses the same "read_" prefix and layout as Read.getId. A null scope gives an empty segment,
	 * e.g. "read_ts__t1".
	 */
	public static String getId(TSystemID tuplespace, TScopeID scopeId, TSubscopeID templateId) {
		String tId = tuplespace.getId();
		String sId = "";
		if (scopeId != null) { sId = scopeId.getId(); }
		
		String tmplId = templateId.getId();
		return "read_" + tId + "_" + sId + "_" + tmplId;
	}
	
	/**
	 * Same prefix as Read.
	 */
	@Override
	protected String getPrefixName() { return "_read_"; }

	/**
	 * Describes the call to performReadAll once for the whole class. Each performGet reuses it.
	 */
	private static void describePerformReadAllCall() {
		Factory factory = new Factory("ReadAll.java", ReadAll.class);
		performReadAllCall = factory.makeSJP("method-call",
				factory.makeMethodSig("404", "performReadAll",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction", "arg0",
				"java.lang.Exception", "void"), 66);
	}
}
