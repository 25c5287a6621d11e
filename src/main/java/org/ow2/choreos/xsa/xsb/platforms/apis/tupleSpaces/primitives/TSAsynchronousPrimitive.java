package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.aspects.Logging;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.connections.AsynchronousConnection;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.SetHandlePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.AsynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.TSAsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * An asynchronous primitive pairing a set-handle sub-primitive, which asks the tuplespace for
 * notifications, with a synchronous read or get primitive.
 */
public abstract class TSAsynchronousPrimitive<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends AsynchronousInteraction<IO>> extends AsyncPrimitive<IO, D, T> {

	/**
	 * Primitive de la communication avec le service de gestion des
	 * notifications
	 */
	protected TSsetHandle setHandleSubPrim = new TSsetHandle();
	
	/**
	 * Null until init or the setter runs, and again after uninit. setUp needs it non-null.
	 */
	protected TSSynchronousGetPrimitive syncGetPrimitive;

	/**
	 * Initialisation de l'handle et d'un objet de callback.
	 * @param idEx Id d'échange
	 * @param idPlatform Id de la plateforme
	 * @param definition Definition cachée
	 * @param callback Callback
	 * @param template Template cachée
	 * @param handle L'handle
	 * @param syncGetPrimitive Primitive de read ou get
	 */
	public void init(String idEx, int idPlatform, D definition, Callback callback, CachedScope scope, CachedTemplate template, String handle, TSSynchronousGetPrimitive syncGetPrimitive) {
		// The sub-primitive receives the same exchange id, platform and handle as this primitive.
		super.init(idEx, idPlatform, callback, handle);
		setHandleSubPrim.init(idEx, idPlatform, handle, definition, scope, template);
		this.syncGetPrimitive = syncGetPrimitive;
		// Both flags are reset on every init, so a reused instance starts in the same state.
		autoEnd = true;
		afterProcessPhase = false;
	}
	
	/**
	 * un-initialisation de l'handle et du callback.
	 */
	@Override
	public void uninit() {
		super.uninit();
		// Clears the sub-primitive's tuplespace, scope and template, so a later init without a
		// scope does not keep the old one.
		setHandleSubPrim.uninit();
		syncGetPrimitive = null;
	}
	
	/**
	 * Préparation du setup de la connection avec l'agent de communication, puis
	 * de la primitive de get synchrone.
	 */
	@Override
	public void setUp() throws ChoreosException {
		try {
			// The parent setup runs before the synchronous get primitive's setup. A failure in the
			// first skips the second.
			super.setUp();
			syncGetPrimitive.setUp();
		} catch (ChoreosException e) {
			// The failure is logged, then the same exception is rethrown.
			Logging.aspectOf().logFailure(this, e);
			throw e;
		}
	}
	
	/**
	 * Récupération de la connexion
	 */
	@Override
	protected AsynchronousConnection<AsyncPrimitive<IO, D, T>> retrieveConnection() {
		// The connection is looked up by the tuplespace id held by the sub-primitive. It is null
		// before init.
		return TSAsynchronousConnectionManager.getTSConnection(setHandleSubPrim.getTuplespace(), idPlatform);
	}
	
	/**
	 * Retourne les Id de la notification.
	 */
	@Override
	public String[] getIds() {
		// Subclasses such as Register replace this id. The sub-primitive's getIds follows the
		// override.
		String tId = "notification_" + handle;
		return new String[] { tId };
	}
	
	/**
	 * Retourne la chanel de synchronisation permettant de valider si le traitement du Set
	 * c'est bien fait.
	 * @return la chanel de communication.
	 */
	public ValuedSynchronizer<TSetupGetResponse> getSetReponseSync() {
		// The synchronizer belongs to the sub-primitive. This primitive only passes it on.
		return setHandleSubPrim.getResponseSetHandle();
	}
	
	/**
	 * Retourn la définition
	 * @return La definition
	 */
	@Override
	public D getDefinition() {
		// Unchecked cast of the sub-primitive's definition to D.
		return (D) setHandleSubPrim.getDefinition();
	}
	
	/**
	 * Retourn le template
	 * 
	 * @return Le template
	 */
	public D3 getTemplate() {
		return  setHandleSubPrim.getTemplate();
	}
	
	public D2 getScope() {
		return  setHandleSubPrim.getScope();
	}
	
	public TSSynchronousGetPrimitive getSyncGetPrimitive() {
		return syncGetPrimitive;
	}

	public void setSyncGetPrimitive(TSSynchronousGetPrimitive syncGetPrimitive) {
		this.syncGetPrimitive = syncGetPrimitive;
	}

	/**
	 * Primitive permettant de contacter le système pour démander une notification
	 */
	protected class TSsetHandle extends SetHandlePrimitive<D> {
				
		/**
		 * Le tuplespace ciblé
		 */
		protected D1 tuplespace;
		
		/**
		 * Le scope ciblé
		 */
		protected D2 scope;
		
		/**
		 * Le template utilisé pour filtrer les notification.
		 */
		protected D3 template;
		
		
		/**
		 * Initialisation des champs du primitive
		 * @param idEx Id d'échange
		 * @param idPlatform Id de la plateforme
		 * @param handle L'handle
		 * @param definition Definition cachée
		 * @param scope Scope ciblé, peut être null
		 * @param template Template pour filtration lors de la notification
		 */
		public void init(String idEx, int idPlatform, String handle, D definition, CachedScope scope, CachedTemplate template) {
			super.init(idEx, idPlatform, handle, definition);
			// The tuplespace id is the definition's own id, cast without a check. A wrong D1 only
			// fails where it is used.
			this.tuplespace = (D1) definition.getId();
			// A null scope leaves the field as it was. Only uninit resets it to null.
			if (scope != null) {
				this.scope = (D2) scope.getScopeId();
			}
			// The template is required. A null template fails here.
			this.template = (D3) template.getTemplateId();
		}
		
		/**
		 * un-initialisation des champs du primitive
		 */
		@Override
		public void uninit() {
			super.uninit();
			tuplespace = null;
			scope = null;
			template = null;
		}

		/**
		 * Retourn le Id du tuplespace
		 * @return Id du tuplespace
		 */
		public D1 getTuplespace() {
			return tuplespace;
		}

		/**
		 * Modifie le tuplespace
		 * @param tuplespace Nouveau tuplespace
		 */
		public void setTuplespace(D1 tuplespace) {
			this.tuplespace = tuplespace;
		}
		
		public D2 getScope() {
			return scope;
		}
		
		public void setScope(D2 scope) {
			this.scope = scope;
		}

		/**
		 * Retourn le template utilisé pour filtration
		 * @return Le template
		 */
		public D3 getTemplate() {
			return template;
		}

		/**
		 * Modifie le template
		 * @param template Le nouveau template
		 */
		public void setTemplate(D3 template) {
			this.template = template;
		}
				
		/**
		 * Retourne les Id du primitive englobant.
		 */
		@Override
		public String[] getIds() {
			// Delegates to the enclosing instance, so the sub-primitive always reports the same
			// ids as its owner, overrides included.
			return TSAsynchronousPrimitive.this.getIds();
		}
	}
}
