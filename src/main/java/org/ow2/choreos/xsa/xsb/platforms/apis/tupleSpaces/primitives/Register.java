package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.AsynchronousInteraction;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/**
 * Classe représentant le register primitive (générique de protocole).
 * @param <IO> Types des messages échangé
 * @param <D> Type de la définition
 */
public class Register<IO, D extends CachedTSDLDefinition<?>, D1 extends TSystemID, D2 extends TScopeID, D3 extends TSubscopeID, T extends AsynchronousInteraction<IO>> extends TSAsynchronousPrimitive<IO, D, D1, D2, D3, T> implements TSPrimitive {
	
	
	/**
	 * Replaces the "notification_" id of the parent. Handle "h1" gives "register_h1".
	 */
	@Override
	public String[] getIds() {
		String tId = "register_" + handle;
		return new String[] { tId };
	}
	
	/**
	 * Must return the same string as getIds for the same handle.
	 */
	public static String getHandleId(String handle) {
		return "register_" + handle;
	}
}
