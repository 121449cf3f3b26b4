package io.github.velvonor.mc.servus.foundation.network.core;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.Set;

/**
 * One connected component of a {@link NetworkSet}. The network owns its mailbox and hands each
 * drained event to {@link #handle(Object)} on the owning thread; {@link #post(Object)} is the
 * thread-safe entry point for the outside world. All member-querying methods are therefore safe
 * to call from {@link #onTick()} and from handlers, but not from other threads (use events).
 */
public abstract class ServusNetwork<N, E> {
	private final int id;
	private final NetworkSet<N, E, ?> owner;
	private final Mailbox<E> mailbox = new Mailbox<>();
	/**
	 * A plain field, written and read only on the owning thread.
	 */
	private boolean disposed;

	protected ServusNetwork(int id, NetworkSet<N, E, ?> owner) {
		this.id = id;
		this.owner = owner;
	}

	public final int id() {
		return id;
	}

	public final NetworkSet<N, E, ?> owner() {
		return owner;
	}

	public final boolean isDisposed() {
		return disposed;
	}

	/** Live view of this network's members in the owning graph. */
	public final Set<NodePos> members() {
		return owner.graph().members(id);
	}

	public final int size() {
		return members().size();
	}

	/** Thread-safe. Processed on the owning thread during the next {@link NetworkSet#tick()}. */
	public final void post(E event) {
		// Posts to a disposed network are accepted but never drained, because tick skips disposed
		// networks.
		mailbox.post(event);
	}

	final Mailbox<E> mailbox() {
		return mailbox;
	}

	/** Marks this network disposed, drops pending events and notifies {@link #onDisposed()}. */
	final void markDisposed() {
		disposed = true;
		// Pending events are dropped, not passed to a survivor. onAbsorb runs before this, so
		// anything needed must be folded in there.
		mailbox.clear();
		onDisposed();
	}

	/** Owning-thread only: handle one drained event. */
	protected abstract void handle(E event);

	/** Once per tick, after {@link #handle} has drained the mailbox. */
	protected void onTick() {
	}

	/** A member joined this network (fresh node, merge, or hand-over during a split). */
	protected void onNodeAdded(NodePos pos, N node) {
	}

	/** A member left (removed or handed over); never called for dispose. */
	protected void onNodeRemoved(NodePos pos, N node) {
	}

	/**
	 * This network survived a merge and absorbed {@code other}, which is now being disposed.
	 * State that should be reachable from absorbed members must be folded in here; member
	 * notifications for absorbed nodes will not fire.
	 */
	protected void onAbsorb(ServusNetwork<N, E> other) {
	}

	/** Called once when this network is disposed. */
	protected void onDisposed() {
	}
}
