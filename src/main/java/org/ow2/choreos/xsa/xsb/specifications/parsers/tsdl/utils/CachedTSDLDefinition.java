package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils;

import java.util.HashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTupleSpace;

/**
 * A tuple-space description, with its scopes and its own templates by id.
 */
public class CachedTSDLDefinition<T extends TTupleSpace> extends CachedDefinition<T> {
	protected final TSystemID id = new TSystemID();
	protected final Map<String, CachedScope> scopes = new HashMap<String, CachedScope>();
	protected final Map<String, CachedTemplate> templates;

	public CachedTSDLDefinition(T definition) {
		super(definition);
		this.id.setId(definition.getId());
		for (TScope scope : definition.getScope()) {
			scopes.put(scope.getId(), new CachedScope(scope));
		}
		this.templates = CachedTemplate.byId(definition.getTemplate());
	}

	@Override
	public TSystemID getId() {
		return id;
	}

	/**
	 * The scope under the id; null for a null or unknown id.
	 */
	public CachedScope getScope(TScopeID scopeId) {
		return scopeId == null ? null : scopes.get(scopeId.getId());
	}

	/**
	 * The template under the id, outside any scope.
	 */
	public CachedTemplate getTemplate(TSubscopeID templateId) {
		return templates.get(templateId.getId());
	}
}
