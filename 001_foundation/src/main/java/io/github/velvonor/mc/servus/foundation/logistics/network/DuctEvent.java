package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

/**
 * Events a utility-duct {@link io.github.velvonor.mc.servus.foundation.network.core.NetworkSet}
 * handles.
 *
 * <p>{@link ConfigChanged}: the configuration of the duct at a node changed.</p>
 */
public sealed interface DuctEvent permits DuctEvent.ConfigChanged {

    /**
     * The interface is sealed, so switches over DuctEvent only need this case.
     */
    record ConfigChanged(NodePos pos) implements DuctEvent {}
}
