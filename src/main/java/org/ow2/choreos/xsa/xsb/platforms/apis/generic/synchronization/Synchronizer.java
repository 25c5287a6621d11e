package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

/**
 * Signals between the thread that runs a primitive and the one that waits for it. A notification
 * on the slot is for one waiter, who takes it; any other stays until its owner resets it.
 */
public class Synchronizer {
	protected final String name;
	protected boolean notified;
	protected boolean slot;

	public Synchronizer(String name) {
		this.name = name;
	}

	public synchronized void notifyOn(boolean slot) {
		this.notified = true;
		this.slot = slot;
		notifyAll();
	}

	public synchronized boolean isNotified() {
		return notified;
	}

	/**
	 * Blocks until notified; an interrupt ends the wait with the flag set again.
	 */
	public synchronized void waitFor(String who) {
		while (!notified) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (slot) {
			notified = false;
		}
	}

	public synchronized void reset() {
		notified = false;
	}

	@Override
	public String toString() {
		return name;
	}
}
