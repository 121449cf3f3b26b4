package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

/**
 * Events of the data network.
 */
public sealed interface DataEvent permits DataEvent.SidesChanged {

	/**
	 * A cable's open sides changed.
	 */
	record SidesChanged(NodePos cable) implements DataEvent {}
}
