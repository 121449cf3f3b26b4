package io.github.velvonor.mc.servus.foundation.network;

/**
 * Implemented by block entities (or any other positional object) that participate in a network.
 * The node is bridged into the {@link NetworkManager} when its level loads; see
 * {@link NetworkBlockEntity} for a convenience base class that manages the lifecycle.
 */
public interface NetworkNode<N> {
	/**
	 * Must stay the same for the node's lifetime; join, leave and refresh each find the set
	 * through it.
	 */
	NetworkType<N, ?, ?> networkType();

	N networkNode();
}
