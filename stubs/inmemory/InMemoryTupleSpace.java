package inmemory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a tuple-space middleware server: an in-memory tuple space. Tuples are kept per
 * system, scope (may be null) and template; a lease or timeout is in milliseconds, -1 for ever.
 * Subscribers of a template are told of each tuple written to it.
 */
public class InMemoryTupleSpace<E> {
	/** Told of each tuple written to the template it subscribed to. */
	public interface Subscriber<E> {
		void written(E tuple);
	}

	private static final class Entry<E> {
		final E tuple;
		final long expiry;

		Entry(E tuple, long expiry) {
			this.tuple = tuple;
			this.expiry = expiry;
		}
	}

	private final Map<String, List<Entry<E>>> tuples = new HashMap<String, List<Entry<E>>>();
	private final Map<String, List<Subscriber<E>>> subscribers = new HashMap<String, List<Subscriber<E>>>();

	public void out(String system, String scope, String template, E tuple, long lease) {
		String key = key(system, scope, template);
		List<Subscriber<E>> told;
		synchronized (this) {
			live(key).add(new Entry<E>(tuple, lease < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + lease));
			notifyAll();
			told = new ArrayList<Subscriber<E>>(subscribers(key));
		}
		for (Subscriber<E> subscriber : told) {
			subscriber.written(tuple);
		}
	}

	/**
	 * The newest tuple of the template, left in place; null when none came within the timeout.
	 */
	public synchronized E read(String system, String scope, String template, long timeout) throws InterruptedException {
		return get(key(system, scope, template), timeout, false);
	}

	/**
	 * The newest tuple of the template, taken out; null when none came within the timeout.
	 */
	public synchronized E take(String system, String scope, String template, long timeout) throws InterruptedException {
		return get(key(system, scope, template), timeout, true);
	}

	public synchronized List<E> readAll(String system, String scope, String template) {
		return all(key(system, scope, template), false);
	}

	public synchronized List<E> takeAll(String system, String scope, String template) {
		return all(key(system, scope, template), true);
	}

	public synchronized void subscribe(String system, String scope, String template, Subscriber<E> subscriber) {
		subscribers(key(system, scope, template)).add(subscriber);
	}

	public synchronized void unsubscribe(String system, String scope, String template, Subscriber<E> subscriber) {
		subscribers(key(system, scope, template)).remove(subscriber);
	}

	private E get(String key, long timeout, boolean remove) throws InterruptedException {
		long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		List<Entry<E>> entries = live(key);
		while (entries.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(timeout < 0 ? 0 : left);
			entries = live(key);
		}
		Entry<E> newest = entries.get(entries.size() - 1);
		if (remove) {
			entries.remove(newest);
		}
		return newest.tuple;
	}

	private List<E> all(String key, boolean remove) {
		List<Entry<E>> entries = live(key);
		List<E> found = new ArrayList<E>();
		for (Entry<E> entry : entries) {
			found.add(entry.tuple);
		}
		if (remove) {
			entries.clear();
		}
		return found;
	}

	/**
	 * The template's tuples whose lease has not run out.
	 */
	private List<Entry<E>> live(String key) {
		List<Entry<E>> entries = tuples.computeIfAbsent(key, k -> new ArrayList<Entry<E>>());
		long now = System.currentTimeMillis();
		entries.removeIf(entry -> entry.expiry <= now);
		return entries;
	}

	private List<Subscriber<E>> subscribers(String key) {
		return subscribers.computeIfAbsent(key, k -> new ArrayList<Subscriber<E>>());
	}

	private static String key(String system, String scope, String template) {
		return system + "/" + scope + "/" + template;
	}
}
