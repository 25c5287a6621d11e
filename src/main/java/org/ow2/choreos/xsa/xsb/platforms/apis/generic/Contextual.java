package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

/**
 * Anything that belongs to one platform; the aspects pick the platform's logger through it.
 */
public interface Contextual {
	int getIdPlatform();
}
