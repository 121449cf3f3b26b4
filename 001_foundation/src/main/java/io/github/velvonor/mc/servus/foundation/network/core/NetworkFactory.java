package io.github.velvonor.mc.servus.foundation.network.core;

/** Creates network instances. Registered per {@link io.github.velvonor.mc.servus.foundation.network.NetworkType}. */
@FunctionalInterface
public interface NetworkFactory<N, E, T extends ServusNetwork<N, E>> {
	/**
	 * Pass id and set through to the ServusNetwork constructor so members() reads the right graph
	 * component.
	 */
	T create(int id, NetworkSet<N, E, T> set);
}
