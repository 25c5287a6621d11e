/*
 * Defines a tuple-space primitive that retrieves all matching tuples, with the removal policy
 * fixed to REMOVE_ALL. init passes that policy to the parent initialiser. The parent invokes
 * performGet, which first hands the TSLogging aspect a join point describing the call and then
 * delegates to the subclass's performTakeAll. getId builds an identifier string from the system,
 * scope and subscope IDs.
 */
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

public abstract class TakeAll<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<ArrayList<IO>>>
	extends TSSynchronousGetAllPrimitive<IO, D, D1, D2, D3, T> {

	/** Static join point describing the performTakeAll call, handed to the logging advice */
	private static JoinPoint.StaticPart performTakeAllCall;

	static {
		Factory factory = new Factory("TakeAll.java", TakeAll.class);
		// The static part is created once, when the class loads, so each performGet call only
		// wraps it with the current target and argument.
		performTakeAllCall = factory.makeSJP("method-call",
				factory.makeMethodSig("404", "performTakeAll",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction", "arg0",
				"java.lang.Exception", "void"), 43);
	}

	public void init(String exchangeId, int idPlatform, D definition,
			CachedScope scope, CachedTemplate template, int timeout) {
		// The policy is fixed here, so callers of this init never choose one.
		super.init(exchangeId, idPlatform, definition, scope, template,
				TPolicy.REMOVE_ALL, timeout);
	}

	@Override
	protected void performGet(T interaction) throws Exception {
		// Logging happens before the take itself, so it is recorded even when performTakeAll
		// throws.
		TSLogging.aspectOf().logTakeAll(Factory.makeJP(performTakeAllCall, this, this, interaction));
		performTakeAll(interaction);
	}

	protected abstract void performTakeAll(T interaction) throws Exception;

	public static String getId(TSystemID systemId, TScopeID scopeId,
			TSubscopeID subscopeId) {
		String tuplespaceId = systemId.getId();
		String scope = "";
		// A null scope gives an empty middle segment: system "ts", no scope and subscope "t" give
		// "take_ts__t".
		if (scopeId != null) {
			scope = scopeId.getId();
		}
		String templateId = subscopeId.getId();
		return "take_" + tuplespaceId + "_" + scope + "_" + templateId;
	}

	@Override
	protected String getPrefixName() {
		return "_take_";
	}

}
