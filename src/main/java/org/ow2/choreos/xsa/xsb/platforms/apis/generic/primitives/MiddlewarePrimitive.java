package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Contextual;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/**
 * A primitive run on the middleware. Platform.execute runs setUp in the setup phase, process,
 * then afterProcess in the after-process phase; both phases are on until a factory turns them off.
 */
public abstract class MiddlewarePrimitive implements Contextual {
	protected String exchangeId;
	protected int idPlatform;
	protected boolean setupPhase = true;
	protected boolean afterProcessPhase = true;

	public void init(String exchangeId, int idPlatform) {
		this.exchangeId = exchangeId;
		this.idPlatform = idPlatform;
	}

	/**
	 * Clears what init set, before the primitive goes back to its pool.
	 */
	public void uninit() {
		this.exchangeId = null;
	}

	public int getIdPlatform() {
		return idPlatform;
	}

	public boolean isSetupPhase() {
		return setupPhase;
	}

	public void setSetupPhase(boolean setupPhase) {
		this.setupPhase = setupPhase;
	}

	public boolean isAfterProcessPhase() {
		return afterProcessPhase;
	}

	public void setAfterProcessPhase(boolean afterProcessPhase) {
		this.afterProcessPhase = afterProcessPhase;
	}

	public abstract void setUp() throws ChoreosException;

	public abstract void process() throws ChoreosException;

	public abstract void afterProcess() throws ChoreosException;

	/**
	 * The ids this primitive is known under on the middleware.
	 */
	public abstract String[] getIds();
}
