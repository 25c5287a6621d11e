/*
 * An end-of-asynchronous-interaction primitive whose single id is the inherited handle prefixed
 * with "unregister_".
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.EndAsyncPrimitive;

public class Unregister extends EndAsyncPrimitive {

	public String[] getIds() {
		String[] ids = { "unregister_" + this.handle };
		return ids;
	}

}
