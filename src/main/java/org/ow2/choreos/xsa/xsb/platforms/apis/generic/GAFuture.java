package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.AsyncPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.RespondingPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAPrimitive;

/**
 * What interpreting a message gives the caller: a wait for its end, and its answer.
 */
public class GAFuture {
	protected ValuedSynchronizer<? extends TGAPrimitive> responseSync;
	protected Synchronizer endSync;
	protected Thread thread;

	/**
	 * A message already done, with no answer.
	 */
	public GAFuture() {
	}

	public GAFuture(ValuedSynchronizer<? extends TGAPrimitive> responseSync, Synchronizer endSync, Thread thread) {
		this.responseSync = responseSync;
		this.endSync = endSync;
		this.thread = thread;
	}

	/**
	 * An asynchronous primitive answers its set-handle request; others have no answer.
	 */
	@SuppressWarnings("rawtypes")
	public static GAFuture buildGAFuture(MiddlewarePrimitive primitive, Thread thread) {
		if (primitive instanceof AsyncPrimitive) {
			return new GAFuture(((AsyncPrimitive) primitive).getSetReponseSync(), null, thread);
		}
		return new GAFuture(null, null, thread);
	}

	public static GAFuture buildGAFuture(MiddlewarePrimitive[] primitives, Thread thread) {
		return new GAFuture(null, null, thread);
	}

	public static GAFuture buildGAFutureWithResponse(RespondingPrimitive<?> primitive, Thread thread) {
		return new GAFuture(primitive.getResponseSynchronizer(), null, thread);
	}

	public void waitEnd() throws InterruptedException {
		if (thread != null) {
			thread.join();
		}
		if (endSync != null) {
			endSync.waitFor("future");
		}
	}

	/**
	 * Waits for the end and gives the answer, or null when none came.
	 */
	public TGAPrimitive getResponse() throws InterruptedException {
		waitEnd();
		if (responseSync == null || !responseSync.isNotified()) {
			return null;
		}
		return responseSync.waitOn("future");
	}
}
