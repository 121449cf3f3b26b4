/*
 * Picks the item handler that packet transport uses at one face of a block. A block's own
 * PACKET_INLET capability wins, otherwise the plain item capability for that face is used. Both
 * are wrapped in ItemView, so callers handle either kind the same way.
 */
package io.github.velvonor.mc.servus.foundation.data.packet;

import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Resolve o handler de inserção de um bloco: primeiro a capability PACKET_INLET, senão o inventário comum
 * da face.
 */
public final class PacketInlets {

    private PacketInlets() {
    }

    public static @Nullable ItemView handler(final Level level, final BlockPos pos, @Nullable final Direction side) {
        // Unloaded positions return null before any capability lookup.
        if (!level.isLoaded(pos)) {
            return null;
        }

        // Asking for the inlet first lets a block offer a separate insertion path that takes
        // priority over its ordinary inventory.
        final ResourceHandler<ItemResource> inlet = level.getCapability(
                ServusFoundationCapabilities.PACKET_INLET, pos, side);

        if (inlet != null) {
            return ItemView.of(inlet);
        }

        // The plain item lookup is wrapped exactly as it came back.
        return ItemView.of(level.getCapability(Capabilities.Item.BLOCK, pos, side));
    }
}
