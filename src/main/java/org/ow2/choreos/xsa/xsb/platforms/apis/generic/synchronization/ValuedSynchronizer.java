package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

/**
 * A synchronizer that carries a value, such as the answer to a message.
 */
public class ValuedSynchronizer<V> extends Synchronizer {
	protected V value;

	public ValuedSynchronizer(String name) {
		super(name);
	}

	public synchronized void notifyOn(V value, boolean slot) {
		this.value = value;
		notifyOn(slot);
	}

	/**
	 * Blocks until notified and gives the value.
	 */
	public synchronized V waitOn(String who) {
		waitFor(who);
		return value;
	}

	@Override
	public synchronized void reset() {
		super.reset();
		value = null;
	}
}
