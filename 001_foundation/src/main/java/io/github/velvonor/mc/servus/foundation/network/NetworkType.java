/*
 * Holds a network category's identifier, connection rule and network factory, and builds a new
 * NetworkSet from the rule and factory whenever createSet is called.
 */
package io.github.velvonor.mc.servus.foundation.network;

import io.github.velvonor.mc.servus.foundation.graph.ConnectionRule;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkFactory;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;

import net.minecraft.resources.Identifier;

/**
 * Declares a network category: its identity, connection rule, and the factory creating its
 * network instances.
 */
public final class NetworkType<N, E, T extends ServusNetwork<N, E>> {
	private final Identifier id;
	private final ConnectionRule<N> rule;
	private final NetworkFactory<N, E, T> factory;

	public NetworkType(Identifier id, ConnectionRule<N> rule, NetworkFactory<N, E, T> factory) {
		this.id = id;
		this.rule = rule;
		this.factory = factory;
	}

	public Identifier id() {
		return id;
	}

	public ConnectionRule<N> rule() {
		return rule;
	}

	public NetworkFactory<N, E, T> factory() {
		return factory;
	}

	/**
	 * Each call returns a new, empty set; NetworkManager caches one per dimension, so this runs at
	 * most once per type and dimension.
	 */
	NetworkSet<N, E, T> createSet() {
		return new NetworkSet<>(rule, factory);
	}

	@Override
	public String toString() {
		// Only the identifier is shown, for example "NetworkType[" followed by the id, with no
		// rule or factory.
		return "NetworkType[" + id + "]";
	}
}
