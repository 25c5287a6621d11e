package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/**
 * This class extends the abstract {@link Platform} class and performs an
 * specialization considering the explicit usage of tuple-spaces as a middleware
 * platform.
 * 
 */
public abstract class TSPlatform<D extends CachedTSDLDefinition<?>> extends Platform<D> {

	/**
	 * The name and platform id are passed unchanged to Platform.
	 */
	public TSPlatform(String name, int idPlatform)
			throws ChoreosInternalException {
		super(name, idPlatform);
	}

	/**
	 * Retrieves the specific tuple-space platform instance specified by the
	 * given platform id.
	 * 
	 * @param idPlatform
	 *            the id associated with the platform object that should be
	 *            retrieved.
	 * @return the corresponding platform instance.
	 */
	public static <D extends CachedTSDLDefinition<?>> TSPlatform<D> getTSInstance(int idPlatform) {
		// A stored platform that is not a TSPlatform raises ClassCastException here; the type
		// argument D is not checked at runtime.
		return (TSPlatform<D>) Platform.instance.get(idPlatform);
	}
}
