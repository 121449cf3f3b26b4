package io.github.velvonor.mc.servus.foundation.network.core;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * A thread-safe event queue. Any thread may post; the network's owning thread drains it
 * during a tick. Events are handled in posting order, and handlers run single-threaded -
 * networks need no locks internally.
 */
public final class Mailbox<E> {
	private final ConcurrentLinkedQueue<E> queue = new ConcurrentLinkedQueue<>();

	public void post(E event) {
		queue.add(event);
	}

	/**
	 * Drains up to the number of events present at entry, so events posted by handlers while
	 * draining are deferred to the next tick rather than spinning forever. Returns events handled.
	 */
	public int drain(Consumer<? super E> handler) {
		// Read once at entry. Posts arriving after this point, from any thread, wait for the next
		// drain.
		int budget = queue.size();
		int handled = 0;
		for (; handled < budget; handled++) {
			E event = queue.poll();
			// Stops early if the queue was emptied meanwhile, for example by clear() inside a
			// handler.
			if (event == null) break;
			handler.accept(event);
		}
		return handled;
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public int size() {
		return queue.size();
	}

	public void clear() {
		queue.clear();
	}
}
