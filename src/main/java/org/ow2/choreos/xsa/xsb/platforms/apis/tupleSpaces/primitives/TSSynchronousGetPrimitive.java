package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.PrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.InvocationException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.RespondingPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * Represents a primitive which has an input value and needs to generate a response.
 * 
 *
 * @param <IO> the type of the input and/or output for the primitive
 * @param <D> the type of the corresponding definitions
 * @param <D1> the type of the tuple space definitions
 * @param <D2> the type of the scope definitions
 * @param <D3> the type of the template definitions
 * @param <T> the type of the interaction associated to the primitive
 */
public abstract class TSSynchronousGetPrimitive<IO, D extends CachedTSDLDefinition<?>,
	D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<IO>> 
	extends TSSynchronousPrimitive<IO, D, D1, D2, D3, T> 
	implements TSPrimitive, RespondingPrimitive<TGetSyncResponse> {
    
	/** Policy of the primitive */
    protected TPolicy policy;
    /** Tuple linked in the corresponding primitive */
    protected DOMElement tuple;
    /** Timeout */
    protected int timeout;
    /** Prefix name */
    protected String prefixName;
    /** handle */
    protected String handle;
    /** true if thread running SynchronousGet as owner of synchronizers */
    protected boolean hasOwner;
    
    /** sendResponse slot is called from another thread */
    protected ValuedSynchronizer<TGetSyncResponse> sendResponse = new ValuedSynchronizer<TGetSyncResponse>("send get response");
    
    /** Static join point describing the toDOM call, handed to the logging advice */
    private static JoinPoint.StaticPart toDOMCall;

    static {
        // Built once per class and reused by every prepareOutputMessage call, so each call only
        // has to build the dynamic join point.
        Factory factory = new Factory("TSSynchronousGetPrimitive.java", TSSynchronousGetPrimitive.class);
        toDOMCall = factory.makeSJP("method-call",
                factory.makeMethodSig("401", "toDOM",
                "org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder",
                "java.lang.Object:org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument:org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition:[Ljava.lang.Object;",
                "arg0:arg1:arg2:arg3", "org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DataException",
                "org.dom4j.dom.DOMElement"), 229);
    }

    /**
     * 
     * @param exchangeId the unique identifier of the exchange the primitive is associated to
     * @param idPlatform the platform identifier
     * @param definition the tuple space definition
     * @param scope the scope of the primitive, may be null
     * @param template the target template of the primitive
     * @param policy the policy of the primitive
     * @param timeout the timeout of the primitive
     */
	@SuppressWarnings("rawtypes")
	public void init(String exchangeId, int idPlatform, D definition, 
			CachedScope scope, CachedTemplate template, TPolicy policy, int timeout) {
		// Each init starts with no owner, so process notifies through the slot unless
		// setHasOwner(true) is called afterwards. The tuple and handle are not reset here.
		super.init(exchangeId, idPlatform, definition, scope, template);
		this.policy = policy;
		this.timeout = timeout;
		this.hasOwner = false;
	}
	
    /**
     * Clears the policy and tuple and marks the timeout unset with -1. The handle, hasOwner and
     * sendResponse keep their values until the next init or setter call.
     */
    public void uninit() {
    	super.uninit();
    	this.policy = null;
    	this.timeout = -1;
    	this.tuple = null;
    }

	/**
     * @return the policy
     */
    public TPolicy getPolicy() {
        return policy;
    }

    /**
     * @param policy the policy to set
     */
    public void setPolicy(TPolicy policy) {
        this.policy = policy;
    }

    /**
     * @return the tuple
     */
    public DOMElement getTuple() {
        return tuple;
    }

    /**
     * @param tuple the tuple to set
     */
    public void setTuple(DOMElement tuple) {
        this.tuple = tuple;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

	/**
	 * Performs the operation defined by the primitive 
	 * and creates the exchange object if necessary
	 * @throws PrimitiveException 
	 */
	public void process() throws PrimitiveException {
		
		try {
			// set templateclass in exchange to generate the correct data types in output message
			invocation.setOutputType(templateTarget.getTemplate().getTuple());
			// actually perform primitive
		    try {
				// Any failure from the get step becomes an InvocationException, so no response is
				// prepared and sendResponse is not notified.
				performGet(invocation);
			} catch (Exception e) {
				throw new InvocationException(e);
			}
		    // prepare response message
		    try {
			    // The cast holds for both prepareOutputMessage implementations shown, which always
			    // build a TGetSyncResponse.
			    TGetSyncResponse response = (TGetSyncResponse) prepareOutputMessage(invocation);
			    // The flag passed is the inverse of hasOwner, so it is true for a primitive that
			    // was never given an owner after init.
			    sendResponse.notifyOn(response, !this.hasOwner);/* if not hasOwner then notifyOnSlot */
			} catch (TransformerFactoryConfigurationError e) {
				// Transformer errors, including the configuration Error, reach the caller as
				// PrimitiveException.
				throw new PrimitiveException(e);
			} catch (TransformerException e) {
				throw new PrimitiveException(e);
			}
		    
		} catch (ChoreosException e) {
			// ChoreosExceptions are handed to the logging aspect and then rethrown unchanged.
			Logging.aspectOf()
					.logFailure(this, e);
			throw e;
		}
	}
	
	/**
	 * Perform the actual GET retrieve mechanism of the operation
	 * @param invocation the remote invocation that happened and need to be answered
	 * @throws Exception in case of problems retrieving the element
	 */
	protected abstract void performGet(T invocation) throws Exception;
	
	/**
	 * Prepares the response message holding the XML tuple. 
	 * The transformation uses the getToDOMArguments method.
	 * @param exchange the exchange object holding the data to transform
	 * @return the response message
	 * @throws DataException if the data cannot be transformed
	 * @throws TransformerException 
	 * @throws TransformerFactoryConfigurationError 
	 */
	protected TGAPrimitive prepareOutputMessage(T exchange) throws DataException, TransformerFactoryConfigurationError, TransformerException {
		
		// Besides building the response, this stores the converted element in the tuple field, so
		// getTuple afterwards returns the last response's data.
		try {
			DOMInputOutputBuilder inputOutputBuilder = DOMInputOutputBuilder.getInstance(idPlatform);
			
			IO output = exchange.getOutput();
			TArgument type = exchange.getOutputType();
			Object[] toDOMArguments = getToDOMArguments(exchange);
			// The logging advice and its join point are built only when the aspect's guard accepts
			// these arguments.
			if (Logging.hasOutput(output, type, definition)) {
				Logging.aspectOf().logConversion(
						output, type, definition, Factory.makeJP(toDOMCall, this, inputOutputBuilder,
								new Object[]{output, type, definition, toDOMArguments}));
			}
			tuple = inputOutputBuilder.toDOM(output, type, definition, toDOMArguments);
			
		    TGetSyncResponse getResponse = SystemFactory.gaMessageFactory.factory.createTGetSyncResponse();
		    getResponse.setCoupling(TCoupling.VERY_WEAK);
		    getResponse.setData(SystemFactory.gaMessageFactory.buildTData(new DOMElement[]{tuple})); // only one tuple is put by convention
		    // The handle is copied as it stands at this moment; if setHandle was never called, the
		    // response carries null.
		    getResponse.setHandle(handle);
		    
		    return getResponse;
		} catch (ChoreosException e) {
			Logging.aspectOf()
					.logFailure(this, e);
			throw e;
		}
		
	}
    
	/**
	 * return the prefix name.
	 * 
	 * @return prefix name
	 */
	protected abstract String getPrefixName();

	/**
	 * Get all Ids to subscribe for the drools in the GA
	 * @return ids to subscribe for
	 */
    public String[] getIds() {
    	// Requires init to have set the tuplespace and template. Example: prefix "_take_",
    	// tuplespace "ts1", no scope, template "t1" gives the single id "_take_ts1__t1". The empty
    	// scope part leaves the double underscore.
    	String tuplespaceId = tuplespace.getId();
    	String scopeId = "";
    	if (scope != null) {
    		scopeId = scope.getId();
    	}
    	String templateId = template.getId();
    	return new String[] {getPrefixName() + tuplespaceId + "_" + scopeId + "_" + templateId};
    }
    
	/**
	 * @return the sendResponse
	 */
	public ValuedSynchronizer<TGetSyncResponse> getSendResponse() {
		return sendResponse;
	}

	/**
	 * @param sendResponse the sendResponse to set
	 */
	public void setSendResponse(
			ValuedSynchronizer<TGetSyncResponse> sendResponse) {
		// getResponseSynchronizer returns this same field, so anyone already holding the previous
		// synchronizer is not notified through the new one.
		this.sendResponse = sendResponse;
	}
	
	/**
	 * Retrieve the element the primitive will use to get notified of when is data available
	 * @return the synchronizer the primitive should wait
	 */
	public ValuedSynchronizer<TGetSyncResponse> getResponseSynchronizer() {
		return this.sendResponse;
	}
	
	/**
	 * Get the handle from the response
	 * @return the handle
	 */
	public String getHandle() {
		return this.handle;
	}
	
	/**
	 * Set the handle for the sendresposne
	 * @param handle the handle to be set
	 */
	public void setHandle(String handle) {
		this.handle = handle;
	}

	/**
	 * @return the hasOwner
	 */
	public boolean isHasOwner() {
		return hasOwner;
	}

	/**
	 * @param hasOwner the hasOwner to set
	 */
	public void setHasOwner(boolean hasOwner) {
		this.hasOwner = hasOwner;
	}

}
