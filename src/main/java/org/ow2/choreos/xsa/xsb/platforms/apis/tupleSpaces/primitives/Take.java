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
 * Represents a primitive "take" as well as several other functionalities that must be immediately used
 * as soon as there is an element matching their template.
 * 
 *
 * @param <IO> the type of the input and/or output for the primitive
 * @param <D> the type of the corresponding definitions
 * @param <D1> the type of the tuple space definitions
 * @param <D2> the type of the scope definitions
 * @param <D3> the type of the template definitions
 * @param <T> the type of the interaction associated to the primitive
 */
public abstract class Take<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<IO>> 
	extends TSSynchronousGetPrimitive<IO, D, D1, D2, D3, T> implements TSPrimitive {
	
	/** Static join point describing the performTake call, handed to the logging advice */
	private static JoinPoint.StaticPart performTakeCall;

	static {
		// Built once per class; only the dynamic join point is created per call.
		Factory factory = new Factory("Take.java", Take.class);
		performTakeCall = factory.makeSJP("method-call",
				factory.makeMethodSig("404", "performTake",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take",
				"org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction", "arg0",
				"java.lang.Exception", "void"), 66);
	}

	/**
	 * Take always uses the REMOVE policy, so callers choose only the timeout.
	 */
	@SuppressWarnings("rawtypes")
	public void init(String exchangeId, int idPlatform, D definition, CachedScope scope, CachedTemplate template,
			int timeout) {
    	super.init(exchangeId, idPlatform, definition, scope, template, TPolicy.REMOVE, timeout); 
	}
	
    @Override
    protected void performGet(T invocation) throws Exception {
		// The join point is built and logged on every call, with no guard, before the subclass
		// does the actual take.
		JoinPoint point = Factory.makeJP(performTakeCall, this, this, invocation);
		TSLogging.aspectOf().logTake(point);
		performTake(invocation);
	}
    
    /**
     * Perform the actual GET retrieve mechanism of the operation
     * @param invocation the remote invocation that happened and need to be answered
     * @throws Exception in case of problems retrieving the element
     */
    protected abstract void performTake(T invocation) throws Exception;
    
    /**
     * Returns the prefix name. 
     * @return the prefix name
     */
    @Override
    protected String getPrefixName() {
        // Used by getIds. For tuplespace "ts1", no scope and template "t1" it gives
        // "_take_ts1__t1".
        return "_take_";
    }

    /**
     * Prepares the ID string for this class. 
     * @param tuplespaceTarget the tuple space identifier
     * @param scopeTarget the scope identifier, may be null
     * @param templateTarget the template identifier
     * @return the ID string
     */
    public static String getId(TSystemID tuplespaceTarget, TScopeID scopeTarget,
            TSubscopeID templateTarget) {
        // A null scope becomes an empty part. Example: tuplespace "ts1", no scope, template "t1"
        // gives "take_ts1__t1", with no leading underscore. For the same ids, getIds gives
        // "_take_ts1__t1" instead.
        String tuplespaceId = tuplespaceTarget.getId();
        String scopeId = "";
        if (scopeTarget != null) {
            scopeId = scopeTarget.getId();
        }
        String templateId = templateTarget.getId();
        return "take_" + tuplespaceId + "_" + scopeId + "_" + templateId;
    }

}
