/*
 * Wraps a parsed template together with its id as a TSubscopeID, and passes on its sync and
 * outgoing flags. byId builds the id-keyed maps that CachedScope and CachedTSDLDefinition use for
 * their template lookups.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplate;

/**
 * A described template, with its id.
 */
public class CachedTemplate {
	protected final TTemplate template;
	protected final TSubscopeID templateId = new TSubscopeID();

	public CachedTemplate(TTemplate template) {
		this.template = template;
		this.templateId.setId(template.getId());
	}

	/**
	 * The templates by id.
	 */
	static Map<String, CachedTemplate> byId(List<TTemplate> templates) {
		// The map is keyed by the raw id string, so a later template with the same id replaces an
		// earlier one; an empty list gives an empty map.
		Map<String, CachedTemplate> cached = new HashMap<String, CachedTemplate>();
		for (TTemplate template : templates) {
			cached.put(template.getId(), new CachedTemplate(template));
		}
		return cached;
	}

	public TSubscopeID getTemplateId() {
		return templateId;
	}

	public TTemplate getTemplate() {
		return template;
	}

	public boolean isSync() {
		return template.isSync();
	}

	public boolean isOutgoing() {
		return template.isOutgoing();
	}
}
