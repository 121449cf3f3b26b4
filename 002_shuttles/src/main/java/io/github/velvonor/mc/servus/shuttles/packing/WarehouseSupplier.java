/*
 * Supplies a processor by shipping from the warehouse network behind one storage node, asking no
 * more than the network reports available and returning what the shipment plans to deliver.
 */
package io.github.velvonor.mc.servus.shuttles.packing;

import io.github.velvonor.mc.servus.foundation.production.ItemSupplier;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/** Feeds a processor from one storage node's warehouse network. */
public record WarehouseSupplier(StorageNodeBlockEntity node) implements ItemSupplier {

    @Override
    public int supply(BlockPos pos, ItemStack like, int amount) {
        Optional<WarehouseNetwork> network = node.network();
        if (network.isEmpty() || like.isEmpty() || amount < 1) {
            return 0;
        }
        // The min that follows keeps a long availability within int range before the cast; asking
        // 64 with 10 available requests 10.
        ItemKey key = ItemKey.of(like);
        // Demand-capped: ship only what storage holds.
        int request = (int) Math.min(amount, network.get().available(key));
        // Nothing stored means no shipment is requested.
        if (request < 1) {
            return 0;
        }
        WarehouseNetwork.Shipping shipping = network.get().ship(pos, key, request);
        // A result without a shipment counts as zero supplied.
        return shipping.shipment().map(PackingStationBlockEntity.Shipment::planned).orElse(0);
    }
}
