/*
 * Wraps a parsed scope by copying its id into a TScopeID and indexing its templates by id string,
 * so that getTemplate is a map lookup.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils;

import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TScope;

/**
 * A described scope, with its templates by id.
 */
public class CachedScope {
	protected final TScopeID scopeId = new TScopeID();
	protected final Map<String, CachedTemplate> templates;

	public CachedScope(TScope scope) {
		this.scopeId.setId(scope.getId());
		this.templates = CachedTemplate.byId(scope.getTemplate());
	}

	public TScopeID getScopeId() {
		return scopeId;
	}

	/**
	 * Gives null for an unknown id; a null templateId throws, because getId is called on it.
	 */
	public CachedTemplate getTemplate(TSubscopeID templateId) {
		return templates.get(templateId.getId());
	}
}
