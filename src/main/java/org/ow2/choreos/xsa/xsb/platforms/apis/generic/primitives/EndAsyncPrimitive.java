/*
 * setUp finds the active asynchronous primitive by handle on the platform. process runs that
 * primitive's afterProcess, which desactivates its handle, and afterProcess then drops the handle
 * from the active primitives. PrimitiveFactory.release returns the ended primitive along with this
 * one.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Platform;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;

/**
 * Ends the asynchronous primitive kept active under its handle.
 */
public abstract class EndAsyncPrimitive extends MiddlewarePrimitive {
	protected String handle;
	/** The primitive kept under the handle, found by setUp. */
	protected AsyncPrimitive<?, ?, ?> ended;

	public void init(String exchangeId, int idPlatform, String handle) {
		super.init(exchangeId, idPlatform);
		this.handle = handle;
	}

	@Override
	public void uninit() {
		super.uninit();
		handle = null;
		ended = null;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public AsyncPrimitive<?, ?, ?> getEnded() {
		return ended;
	}

	@Override
	public void setUp() throws UnknownIdException {
		ended = Platform.getInstance(idPlatform).getActivePrimitives().get(handle);
		// An unknown or already removed handle stops the primitive here, before process could use
		// a null one.
		if (ended == null) {
			throw new UnknownIdException("No asynchronous get active for the handle " + handle);
		}
	}

	@Override
	public void process() throws ChoreosException {
		ended.afterProcess();
	}

	/**
	 * Forgets the ended primitive on the platform.
	 */
	@Override
	public void afterProcess() {
		// Without this step, the handle would stay listed and a later end for it would find the
		// desactivated primitive again.
		Platform.getInstance(idPlatform).getActivePrimitives().remove(handle);
	}
}
