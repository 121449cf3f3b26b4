package io.github.velvonor.mc.servus.foundation.network.core;

import io.github.velvonor.mc.servus.foundation.graph.ConnectionRule;
import io.github.velvonor.mc.servus.foundation.graph.GraphChange;
import io.github.velvonor.mc.servus.foundation.graph.NetworkGraph;
import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

/**
 * Thread-confined container for one network type in one dimension: owns the topology
 * ({@link NetworkGraph}) plus the registry of live {@link ServusNetwork} instances, keeping
 * the two in lockstep. All mutation happens on the server thread; events delivered via
 * {@link ServusNetwork#post(Object)} are drained on {@link #tick()} before {@link ServusNetwork#onTick()} runs.
 */
public final class NetworkSet<N, E, T extends ServusNetwork<N, E>> {
	private final NetworkGraph<N> graph;
	private final NetworkFactory<N, E, T> factory;
	/**
	 * Sorted by id, so tick visits networks in ascending component id.
	 */
	private final TreeMap<Integer, T> networks = new TreeMap<>();

	public NetworkSet(ConnectionRule<N> rule, NetworkFactory<N, E, T> factory) {
		this.graph = new NetworkGraph<>(rule);
		this.factory = factory;
	}

	public NetworkGraph<N> graph() {
		return graph;
	}

	public Optional<T> networkAt(NodePos pos) {
		OptionalInt id = graph.componentOf(pos);
		// A component with no registered network yields empty rather than failing.
		return id.isEmpty() ? Optional.empty() : Optional.ofNullable(networks.get(id.getAsInt()));
	}

	public Optional<T> network(int id) {
		return Optional.ofNullable(networks.get(id));
	}

	public Collection<T> networks() {
		return Collections.unmodifiableCollection(networks.values());
	}

	// --- Topology mutations (server thread) ------------------------------

	public T nodeAdded(NodePos pos, N node) {
		GraphChange change = graph.addNode(pos, node);
		T survivor = apply(change);
		// The hook fires after apply, so the survivor has already absorbed any merged networks.
		survivor.onNodeAdded(pos, node);
		return survivor;
	}

	public void nodeRemoved(NodePos pos) {
		N node = graph.node(pos).orElseThrow(() -> new IllegalArgumentException("No node at " + pos));
		T old = networkAt(pos).orElseThrow();
		// Fires while the node is still in the graph and the old network is still registered.
		old.onNodeRemoved(pos, node);
		GraphChange change = graph.removeNode(pos);
		apply(change);
		// Each member of a split-off network gets onNodeRemoved from old, but only if old
		// survived. It then gets onNodeAdded on its new network.
		handOver(old, change);
	}

	/** Re-evaluates connectivity for a node whose outbound rule changed. */
	public T nodeRefreshed(NodePos pos) {
		N node = graph.node(pos).orElseThrow(() -> new IllegalArgumentException("No node at " + pos));
		T old = networkAt(pos).orElseThrow();
		// The refreshed node gets removed and re-added hooks even when it stays in the same
		// network.
		old.onNodeRemoved(pos, node);
		GraphChange change = graph.refresh(pos);
		apply(change);
		handOver(old, change, pos);
		T survivor = networkAt(pos).orElseThrow();
		survivor.onNodeAdded(pos, node);
		return survivor;
	}

	/** Moves the members of newly created networks from the old network over to their new one. */
	private void handOver(T old, GraphChange change) {
		handOver(old, change, null);
	}

	/** As above, but leaves out {@code skip}, whose hooks the caller fires itself. */
	private void handOver(T old, GraphChange change, NodePos skip) {
		for (int id : change.created()) {
			T created = networks.get(id);
			// Skips ids that are no longer registered.
			if (created == null) continue;
			// Copied so that hook callbacks cannot modify the live member set being iterated.
			for (NodePos member : new ArrayList<>(graph.members(id))) {
				if (member.equals(skip)) continue;
				N node = graph.node(member).orElseThrow();
				if (!old.isDisposed()) old.onNodeRemoved(member, node);
				created.onNodeAdded(member, node);
			}
		}
	}

	private T apply(GraphChange change) {
		for (int id : change.created()) {
			// Created networks are registered before merges are processed, so a freshly created
			// survivor can absorb others.
			networks.put(id, factory.create(id, this));
		}
		// -1 means there is no surviving network; apply then returns null.
		T survivor = change.survivor() == -1 ? null : networks.get(change.survivor());
		for (int id : change.merged()) {
			T absorbed = networks.remove(id);
			if (absorbed != null) {
				if (survivor != null) survivor.onAbsorb(absorbed);
				// Disposed only after onAbsorb, so the survivor can still read the absorbed
				// network's state.
				absorbed.markDisposed();
			}
		}
		for (int id : change.removed()) {
			T removed = networks.remove(id);
			if (removed != null) removed.markDisposed();
		}
		return survivor;
	}

	// --- Tick ------------------------------------------------------------

	public void tick() {
		// Snapshot: handlers might create or dispose networks.
		List<T> snapshot = new ArrayList<>(networks.values());
		for (T network : snapshot) {
			if (network.isDisposed()) continue;
			// Drains first, then ticks, network by network. Events posted by handlers wait for the
			// next tick.
			network.mailbox().drain(network::handle);
			network.onTick();
		}
	}

	/** Disposes every network and forgets the topology - for dimension/server shutdown. */
	public void disposeAll() {
		List<T> all = new ArrayList<>(networks.values());
		// Cleared before disposing, so networkAt and network return empty during onDisposed.
		networks.clear();
		for (T network : all) network.markDisposed();
		// Remove every node one by one; cheap enough for shutdown.
		for (NodePos pos : new ArrayList<>(allPositions())) {
			// The networks are already disposed and unregistered, so each GraphChange is discarded
			// and no hooks fire.
			graph.removeNode(pos);
		}
	}

	private List<NodePos> allPositions() {
		List<NodePos> positions = new ArrayList<>();
		for (int id : graph.componentIds()) {
			positions.addAll(graph.members(id));
		}
		return positions;
	}
}
