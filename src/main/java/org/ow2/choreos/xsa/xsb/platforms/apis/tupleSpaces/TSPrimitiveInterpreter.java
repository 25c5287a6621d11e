/*
 * Turns generic-API primitives (post, setup-get, sync and async get, and their end messages) into
 * tuple-space operations that a TSPrimitiveFactory builds and the platform runs on its threads. A
 * setup-get binds a handle to a definition (stored in the platform's handled systems), a template
 * and an optional scope (stored in the two maps here). Later sync gets, async gets and end-gets
 * find that state by the handle, so a setup-get with the same handle must come first. A post
 * resolves its target from the message scope on every call instead. Each operation that can block
 * is handed to Platform.execute and wrapped with its thread in a GAFuture; async registration and
 * unregistration share the handle as their scheduling key.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import java.util.HashMap;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ChoreosSystem;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.NotAllowedPrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TMainscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TSubscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TSubsubscope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplateSemantic;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * Holds per-handle lookup state on top of the inherited callbacks and notificationPolicies maps;
 * the maps are plain HashMaps with no locking in this class.
 */
public class TSPrimitiveInterpreter<D extends CachedTSDLDefinition<?>> extends GAPrimitiveInterpreter<D> {

    /**
     * Scope bound to each handle by setupGet; a handle whose target had no scope has no entry
     * here, so lookups yield null.
     */
    protected HashMap<String, CachedScope> handledScopes = new HashMap<String, CachedScope>();
    /**
     * Template bound to each handle by setupGet; a missing entry is what makes the get primitives
     * reject an unknown handle.
     */
    protected HashMap<String, CachedTemplate> handledTemplates = new HashMap<String, CachedTemplate>();

    /**
     * Builds every primitive object and is also passed to Platform.execute alongside the primitive
     * it built.
     */
    protected TSPrimitiveFactory factory;

    /**
     * Interprets the primitives from an xsa using the factory
     * 
     * @param factory
     */
    public TSPrimitiveInterpreter(TSPrimitiveFactory factory, Class<D> clazz, int idPlatform) {
        super(clazz, idPlatform);
        this.factory = factory;
        // init runs once here, before any interpret call uses the factory; setFactory swaps the
        // factory without calling init.
        this.factory.init();
    }

    public TSPrimitiveFactory getFactory() {
        return factory;
    }

    public void setFactory(TSPrimitiveFactory factory) {
        this.factory = factory;
    }

    /**
     * Looks the template up inside the scope when the scope id resolves in the definition,
     * otherwise among the definition's own templates; it never returns null and throws
     * UnknownIdException instead.
     */
    protected CachedTemplate getTemplate(D definition, TScopeID scopeId, TSubscopeID templateId)
            throws UnknownIdException {
        CachedTemplate template = null;
        CachedScope cs = definition.getScope(scopeId);
        if (cs != null) {
            template = cs.getTemplate(templateId);
        } else {
            template = definition.getTemplate(templateId);
        }

        if (template == null) {
            try {
                // Stays empty when there is no scope id, so the message then names only the
                // template id.
                String scopeIdString = "";
                if (scopeId != null) {
                    scopeIdString = definition.marshall(scopeId).toString() + " and ";
                }
                throw new UnknownIdException("No template found for the ids " + scopeIdString
                        + definition.marshall(templateId).toString());
            } catch (ParserConfigurationException e) {
                throw new UnknownIdException("No template found");
            } catch (JAXBException e) {
                throw new UnknownIdException("No template found");
            }
        }

        return template;
    }

    @Override
    public GAFuture interpret(TEndGet primitive, String exchangeId) throws ChoreosException {
        // Drops every piece of state tied to the handle, including any notification policy.
        // Removing an unknown handle from a HashMap does nothing, so this returns an empty future
        // without error. Registered callbacks are left alone.
        String handle = primitive.getHandle();

        Platform.getInstance(idPlatform).getHandledSystems().remove(handle);
        handledScopes.remove(handle);
        handledTemplates.remove(handle);
        notificationPolicies.remove(handle);

        return new GAFuture();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GAFuture interpret(TGetSync primitive, String exchangeId) throws ChoreosException {
        // Needs a prior setupGet for this handle: the template comes from this class's map and the
        // definition from the platform's handled systems.
        Platform platform = Platform.getInstance(idPlatform);
        String handle = primitive.getHandle();

        // May be null when the template was found outside a scope; it is passed on to the factory
        // as is.
        CachedScope scope = handledScopes.get(handle);
        CachedTemplate template = handledTemplates.get(handle);

        if (template == null) {
            throw new UnknownIdException("No template found for the handle " + handle);
        }

        D definition = (D) platform.getHandledSystems().get(handle);
        if (definition == null) {
            throw new UnknownIdException("No definition found for the handle " + handle);
        }

        // -1 is what the factory receives when the timeout carries a wait element; otherwise the
        // given value is used, e.g. a value of 5000 with no wait gives 5000.
        int timeout = -1;
        if (primitive.getTimeout().getWait() == null) {
            timeout = primitive.getTimeout().getValue();
        }

        // REMOVE builds a Take, REMOVE_ALL a TakeAll, COPY a Read, and any other value, null
        // included, falls to the last branch and builds a ReadAll.
        TPolicy policy = primitive.getPolicy();
        if (policy == TPolicy.REMOVE) {
            // Removing operations need TAKE in the template's semantic list and copying ones need
            // READ; otherwise NotAllowedPrimitiveException is thrown before anything runs.
            if (!template.getTemplate().getSemantic().contains(TTemplateSemantic.TAKE)) {
                throw new NotAllowedPrimitiveException("The primitive is not allowed for the template "
                        + template.getTemplateId().getId());
            }
            Take take = factory.createTake(exchangeId, definition, scope, template, timeout);
            // Tags the operation with the handle it was set up under.
            take.setHandle(handle);
            // Possibly blocking primitive, executed in its own thread
            Thread th = platform.execute(take, this.factory, ThreadScheduling.SINGLE, null);
            // Built with response because a get returns the tuples it finds, unlike post.
            return GAFuture.buildGAFutureWithResponse(take, th);
        } else if (policy == TPolicy.REMOVE_ALL) {
            if (!template.getTemplate().getSemantic().contains(TTemplateSemantic.TAKE)) {
                throw new NotAllowedPrimitiveException("The primitive is not allowed for the template "
                        + template.getTemplateId().getId());
            }
            TakeAll takeAll = factory.createTakeAll(exchangeId, definition, scope, template, timeout);
            takeAll.setHandle(handle);
            // Possibly blocking primitive, executed in its own thread
            Thread th = platform.execute(takeAll, this.factory, ThreadScheduling.SINGLE, null);
            return GAFuture.buildGAFutureWithResponse(takeAll, th);
        } else if (policy == TPolicy.COPY) {
            if (!template.getTemplate().getSemantic().contains(TTemplateSemantic.READ)) {
                throw new NotAllowedPrimitiveException("The primitive is not allowed for the template "
                        + template.getTemplate().getId());
            }
            Read read = factory.createRead(exchangeId, definition, scope, template, timeout);
            read.setHandle(handle);
            Thread th = platform.execute(read, this.factory, ThreadScheduling.SINGLE, null);
            return GAFuture.buildGAFutureWithResponse(read, th);
        } else {
            if (!template.getTemplate().getSemantic().contains(TTemplateSemantic.READ)) {
                throw new NotAllowedPrimitiveException("The primitive is not allowed for the template "
                        + template.getTemplateId().getId());
            }
            ReadAll readAll = factory.createReadAll(exchangeId, definition, scope, template, timeout);
            readAll.setHandle(handle);
            Thread th = platform.execute(readAll, this.factory, ThreadScheduling.SINGLE, null);
            return GAFuture.buildGAFutureWithResponse(readAll, th);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public GAFuture interpret(TPost primitive, String exchangeId) throws ChoreosException {
        // Unlike the get primitives, post needs no handle: main scope, scope and template are
        // resolved from the message on each call.
        Platform platform = Platform.getInstance(idPlatform);
        TMainscope mainscope = primitive.getScope().getMainscope();
        ChoreosSystem system = getSystem(mainscope);
        D definition = (D) system.getDefinition();
        TSubscope subscope = primitive.getScope().getSubscope();
        // The boolean passed here differs from the one for the template id below; getScopeId and
        // getSubscopeId act on it.
        TScopeID scopeId = getScopeId(subscope, true);
        TSubsubscope subsubscope = primitive.getScope().getSubsubscope();
        TSubscopeID templateId = getSubscopeId(subsubscope, false);
        // Throws UnknownIdException when no template matches, so template is non-null below; scope
        // may still be null.
        CachedTemplate template = getTemplate(definition, scopeId, templateId);
        CachedScope scope = definition.getScope(scopeId);

        // Only templates that are both sync and outgoing accept a post; any other mix is rejected.
        if (template.isSync() && template.isOutgoing()) {
            DOMElement[] data = convertData(primitive.getData());
            // -1 reaches the factory when the lease says forever; otherwise the lease value is
            // used.
            int lease = -1;
            if (primitive.getLease().getForever() == null) {
                lease = primitive.getLease().getValue();
            }
            // The factory returns an array of Out operations, which are scheduled and wrapped
            // together as one future.
            Out[] out = factory.createOut(exchangeId, definition, scope, template, data, lease);
            Thread th = platform.execute(out, this.factory, ThreadScheduling.SINGLE, null);
            // Built without a response, as a post returns nothing beyond its completion.
            return GAFuture.buildGAFuture(out, th);
        } else {
            throw new NotAllowedPrimitiveException("The primitive is not allowed for the template "
                    + templateId.getId());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public GAFuture interpret(TSetupGet primitive, String exchangeId) throws ChoreosException {
        Platform platform = Platform.getInstance(idPlatform);
        TMainscope mainscope = primitive.getScope().getMainscope();
        ChoreosSystem system = getSystem(mainscope);
        D definition = (D) system.getDefinition();
        TSubscope subscope = primitive.getScope().getSubscope();
        TScopeID scopeId = getScopeId(subscope, true);
        TSubsubscope subsubscope = primitive.getScope().getSubsubscope();
        TSubscopeID templateId = getSubscopeId(subsubscope, false);

        // Looked up separately from the template so it can be stored per handle; null when the
        // scope id does not resolve.
        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = getTemplate(definition, scopeId, templateId);

        String handle = primitive.getHandle();
        // Reusing a handle overwrites the stored definition, template and scope. A target without
        // a scope drops the scope stored before.
        platform.getHandledSystems().put(handle, definition);
        if (scope != null)
            handledScopes.put(handle, scope);
        else
            handledScopes.remove(handle);
        handledTemplates.put(handle, template);

        // The response only echoes the handle back, so the caller can use it in later get and
        // end-get messages.
        TSetupGetResponse response = SystemFactory.gaMessageFactory.factory.createTSetupGetResponse();
        response.setHandle(handle);
        ValuedSynchronizer<TSetupGetResponse> responseSync = new ValuedSynchronizer<TSetupGetResponse>("send set handle response");
        // Both synchronizers are signalled before returning, so waiting on this future never
        // blocks.
        responseSync.notifyOn(response, false);

        Synchronizer endSync = new Synchronizer("end setupGet");
        endSync.notifyOn(false);

        // Return immediately (no additional thread)
        return new GAFuture(responseSync, endSync, null);
    }

    @Override
    public GAFuture interpret(TGetAsync primitive, String exchangeId) throws ChoreosException {
        String handle = primitive.getHandle();

        @SuppressWarnings("unchecked")
        D definition = (D) TSPlatform.getTSInstance(idPlatform).getHandledSystems().get(handle);
        CachedScope scope = handledScopes.get(handle);
        CachedTemplate template = handledTemplates.get(handle);

        if (template == null) {
            throw new UnknownIdException("No template found for the handle " + handle);
        }
        if (definition == null) {
            throw new UnknownIdException("No definition found for the handle " + handle);
        }

        String callbackId = primitive.getCallback();

        // The callback must already be in the inherited callbacks map under the id named in the
        // message; an unknown id is rejected.
        Callback callback = callbacks.get(callbackId);
        if (callback == null) {
            throw new UnknownIdException("No callabck found for the callback id " + callbackId);
        }

        // May be null when no policy was recorded for this handle; it is handed to the factory as
        // is.
        TPolicy policy = notificationPolicies.get(handle);

        Register register = this.factory.createRegister(exchangeId, definition, callback, scope, template, handle,
                policy);
        // CREATE scheduling keyed by the handle ties this registration to the END scheduling that
        // endGetAsync uses with the same key.
        Thread th = Platform.getInstance(idPlatform).execute(register, this.factory, ThreadScheduling.CREATE, handle);
        return GAFuture.buildGAFuture(register, th);
    }

    @Override
    public GAFuture interpret(TEndGetAsync primitive, String exchangeId) throws ChoreosException {
        TSPlatform platform = TSPlatform.getTSInstance(idPlatform);

        String handle = primitive.getHandle();

        // No lookup checks the handle here; the unregister is built and scheduled even if no
        // registration exists for it.
        Unregister unregister = this.factory.createUnregister(exchangeId, handle);
        unregister.setHandle(handle);
        // END scheduling with the handle as key targets the thread started by the matching CREATE
        // in getAsync.
        Thread th = platform.execute(unregister, this.factory, ThreadScheduling.END, handle);
        return GAFuture.buildGAFuture(unregister, th);
    }

}
