package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.Direction;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.SynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ConnectionException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSSynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * Represents a common interface to the primitives implemented by tuple space based primitives
 * 
 *
 * @param <IO> the type of the input and/or output for the primitive
 * @param <D> the type of the corresponding definitions
 * @param <D1> the type of the tuple space definitions
 * @param <D2> the type of the scope definitions
 * @param <D3> the type of the template definitions
 * @param <T> the type of the interaction associated to the primitive
 */
public abstract class TSSynchronousPrimitive<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID,
	D2 extends TScopeID, D3 extends TSubscopeID, T extends SynchronousInteraction<IO>> extends SyncPrimitive<IO, D, T> {
	
	/** The identifier of the tuple space of the primitive */
    protected D1 tuplespace;
    /** The identifier of the scope of the primitive */
    protected D2 scope;
    /** The identifier of the template of the primitive */
    protected D3 template;
    /** The information about the target template of the primitive */
    protected CachedTemplate templateTarget;
    
    /**
     * Init method contained by every synchronous primitive for tuple space based 
     * operations
     * @param exchangeId the unique identifier of the exchange the primitive is associated to
     * @param idPlatform the platform identifier
     * @param definition the tuple space definition the primitive uses
     * @param scope the scope the primitive uses, may be null
     * @param template the template the primitive uses
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void init(String exchangeId, int idPlatform, D definition, CachedScope scope, CachedTemplate template) {
    	// The casts are unchecked; an id of the wrong type surfaces only where the field is later
    	// used as D1, D2 or D3.
    	super.init(exchangeId, idPlatform, definition);
    	this.tuplespace = (D1) definition.getId();
    	// A null scope leaves the field as it was, so it is null only if this is the first init or
    	// uninit ran before.
    	if(scope != null) {
    		this.scope = (D2) scope.getScopeId();
    	}
    	// The template is required; a null template fails here.
    	this.template = (D3) template.getTemplateId();
    	this.templateTarget = template;
    }

    /**
     * templateTarget is not cleared, so it keeps the last template until the next init.
     */
    public void uninit() {
    	super.uninit();
    	this.tuplespace = null;
    	this.scope = null;
    	this.template = null;
    }
    
	/**
	 * @return the tuplespace
	 */
	public D1 getTuplespace() {
		return tuplespace;
	}

	/**
	 * @param tuplespace the tuplespace to set
	 */
	public void setTuplespace(D1 tuplespace) {
		this.tuplespace = tuplespace;
	}

	/**
	 * @return the scope
	 */
	public D2 getScope() {
		return scope;
	}

	/**
	 * @param scope the scope to set
	 */
	public void setScope(D2 scope) {
		this.scope = scope;
	}

	/**
	 * @return the template
	 */
	public D3 getTemplate() {
		return template;
	}

	/**
	 * @param template the template to set
	 */
	public void setTemplate(D3 template) {
		this.template = template;
	}	

    /**
     * Return the thread ID to be used 
     * @return the threadId
     */
	protected String generateThreadId() {
		// The thread id is the tuple space id alone, so all primitives on one tuple space get the
		// same id.
		return tuplespace.getId();
	}
    
    /**
     * Return the basket ID to be used to retrieve the scope resources
     * @return the basketId
     */
	protected String generateResourceId() {
		// Example: scope "s1" and template "t1" give "s1_t1"; with no scope the id is just "t1".
		if(scope != null) {
			return scope.getId() + "_" + template.getId();
		}
		return template.getId();
	}
	
    /**
     * Return the connection the primitive should listen to
     * @return the connection
     */
	protected SynchronousConnection<?, TScopeID, TSubscopeID> retrieveConnection() {
		// The connection is looked up by tuple space and platform, so the scope and template play
		// no part in choosing it.
		return TSSynchronousConnectionManager.getTSConnection(tuplespace, idPlatform);
	}

	/**
	 * Create the drools scope resource
	 * @param resourcesId 
	 * @throws ConnectionException 
	 */
	@SuppressWarnings("unchecked")
	protected void createScopeResources(String resourcesId) throws ConnectionException {
		
		try {
			try {
				Logging.aspectOf()
						.logScopeResourcesCreation(scope, template,
						Direction.IN, resourcesId, thread);
				// Resources are created for the incoming direction only.
				thread.createScopeRessources(scope, template, Direction.IN, resourcesId);
			} catch (Exception e) {
				// Any failure, checked or not, reaches the caller as a ConnectionException with
				// the same message and the original as cause.
				throw new ConnectionException(e.getMessage(), e);
			}
		} catch (ChoreosException e) {
			Logging.aspectOf()
					.logFailure(this, e);
			throw e;
		}
		
	}
	
	/**
     * @return the target template
     */
    public CachedTemplate getTemplateTarget() {
        return templateTarget;
    }

    /**
     * @param templateTarget the target template to set
     */
    public void setTemplateTarget(CachedTemplate templateTarget) {
        this.templateTarget = templateTarget;
    }

}
