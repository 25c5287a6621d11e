/*
 * Holds one set-handle request between init and uninit: its ids, handle and description. Its id
 * string is built from the handle.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils.CachedDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;

/**
 * The request of an asynchronous primitive for notifications on its handle: it holds the
 * description and where the answer is given.
 */
public class SetHandlePrimitive<D extends CachedDefinition<?>> {
	protected String exchangeId;
	protected int idPlatform;
	protected String handle;
	protected D definition;
	/**
	 * Final and made once per object, so an instance reused through init and uninit keeps the same
	 * synchronizer.
	 */
	protected final ValuedSynchronizer<TSetupGetResponse> responseSetHandle = new ValuedSynchronizer<TSetupGetResponse>(
			"set handle response");

	public void init(String exchangeId, int idPlatform, String handle, D definition) {
		this.exchangeId = exchangeId;
		this.idPlatform = idPlatform;
		this.handle = handle;
		this.definition = definition;
	}

	/**
	 * idPlatform is not cleared; it keeps its value until the next init.
	 */
	public void uninit() {
		exchangeId = null;
		handle = null;
		definition = null;
	}

	public D getDefinition() {
		return definition;
	}

	public ValuedSynchronizer<TSetupGetResponse> getResponseSetHandle() {
		return responseSetHandle;
	}

	/**
	 * A handle "h1" gives "setHandle_h1"; after uninit, the null handle concatenates as
	 * "setHandle_null".
	 */
	public String[] getIds() {
		return new String[] { "setHandle_" + handle };
	}
}
