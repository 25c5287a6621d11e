/*
 * Pairs a deployed description with the system object that Platform.deploy stores and getSystem
 * returns.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;

/**
 * A system deployed on a platform.
 */
public class ChoreosSystem<D extends CachedDefinition<?>> {
	protected D definition;

	public ChoreosSystem(D definition) {
		this.definition = definition;
	}

	public D getDefinition() {
		return definition;
	}
}
