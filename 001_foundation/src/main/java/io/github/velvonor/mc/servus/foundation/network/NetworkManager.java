/*
 * Keeps one manager per dimension, each holding lazily built network sets, one per network type,
 * and turns block entity join, leave and refresh calls into node additions, removals and refreshes
 * on the matching set. Block positions become node positions, so each set's graph is keyed by
 * world coordinates. tick walks the registered types in registration order and ticks each set that
 * exists; unload removes the manager and disposes all its sets, so a later of() starts empty.
 */
package io.github.velvonor.mc.servus.foundation.network;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The per-dimension hub of the system. It owns one {@link NetworkSet} per registered
 * {@link NetworkType}, bridges block-entity lifecycle into graph mutations, and drives network
 * ticks. Managers are created lazily and live until the dimension unloads.
 */
public final class NetworkManager {
	/**
	 * An entry is added on the first of() for a dimension and removed only by unload.
	 */
	private static final Map<ResourceKey<Level>, NetworkManager> MANAGERS = new HashMap<>();

	private final ResourceKey<Level> dimension;
	/**
	 * Filled on demand by set(); a type never used in this dimension has no entry, and tick skips
	 * it.
	 */
	private final Map<NetworkType<?, ?, ?>, NetworkSet<?, ?, ?>> sets = new HashMap<>();

	private NetworkManager(ResourceKey<Level> dimension) {
		this.dimension = dimension;
	}

	public static NetworkManager of(ServerLevel level) {
		return MANAGERS.computeIfAbsent(level.dimension(), NetworkManager::new);
	}

	static Optional<NetworkManager> existing(ServerLevel level) {
		return Optional.ofNullable(MANAGERS.get(level.dimension()));
	}

	static void unload(ServerLevel level) {
		NetworkManager manager = MANAGERS.remove(level.dimension());
		// The manager is removed from the map before disposal, so any later of() for this
		// dimension builds a new, empty manager.
		if (manager != null) manager.disposeAll();
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	/**
	 * The cast holds because each entry is only ever stored by createSet() on its own key, so the
	 * set's type parameters match the key's.
	 */
	@SuppressWarnings("unchecked")
	public <N, E, T extends ServusNetwork<N, E>> NetworkSet<N, E, T> set(NetworkType<N, E, T> type) {
		return (NetworkSet<N, E, T>) sets.computeIfAbsent(type, t -> type.createSet());
	}

	// --- Block-entity bridge --------------------------------------------

	/** Joins a node to the network of its declared type. */
	public <N> ServusNetwork<N, ?> join(BlockPos pos, NetworkNode<N> node) {
		// Goes through joinTyped so the type's N, E and T line up with the node value, then
		// returns the network the node ended up in after any merge.
		var network = joinTyped(node.networkType(), Conversions.toNodePos(pos), node.networkNode());
		ServusFoundation.LOGGER.debug("{} joined {} network {} (size {}) in {}", pos.toShortString(), node.networkType().id(), network.id(), network.size(), dimension.identifier());
		return network;
	}

	public <N> void leave(BlockPos pos, NetworkNode<N> node) {
		NetworkSet<N, ?, ?> set = set(node.networkType());
		NodePos nodePos = Conversions.toNodePos(pos);
		// A position not in the graph, for example after an earlier leave, returns quietly, so
		// repeated leave calls do nothing.
		if (!set.graph().contains(nodePos)) return;
		set.nodeRemoved(nodePos);
		ServusFoundation.LOGGER.debug("{} left {} network; {} networks remain in {}", pos.toShortString(), node.networkType().id(), set.networks().size(), dimension.identifier());
	}

	public <N> void refresh(BlockPos pos, NetworkNode<N> node) {
		NetworkSet<N, ?, ?> set = set(node.networkType());
		NodePos nodePos = Conversions.toNodePos(pos);
		if (!set.graph().contains(nodePos)) return;
		set.nodeRefreshed(nodePos);
	}

	// --- Tick -----------------------------------------------------------

	/** Drains and ticks every network set, in registration order of the network types. */
	public void tick() {
		// Iterating the registry rather than the map fixes the order and ignores sets whose type
		// is not registered.
		for (NetworkType<?, ?, ?> type : NetworkTypes.all()) {
			NetworkSet<?, ?, ?> set = sets.get(type);
			if (set != null) set.tick();
		}
	}

	public void disposeAll() {
		for (NetworkSet<?, ?, ?> set : sets.values()) {
			set.disposeAll();
		}
		// Clearing after disposal means the next set() call creates a fresh set.
		sets.clear();
	}

	private <N, E, T extends ServusNetwork<N, E>> T joinTyped(NetworkType<N, E, T> type, NodePos pos, N node) {
		return set(type).nodeAdded(pos, node);
	}
}
