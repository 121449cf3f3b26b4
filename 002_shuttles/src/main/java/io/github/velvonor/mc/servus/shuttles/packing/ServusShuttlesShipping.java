package io.github.velvonor.mc.servus.shuttles.packing;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Asks the warehouse behind a controller position to ship {@code amount} of an
 * item toward {@code target}. */
public final class ServusShuttlesShipping {

    private ServusShuttlesShipping() {}

    /** Ships through the network of the controller at {@code controller}; a
     * {@code "no_warehouse"} result when there is none or the request is empty. */
    public static WarehouseNetwork.Shipping ship(ServerLevel level, BlockPos controller,
                                                 BlockPos target, ItemStack like, int amount) {
        // A missing block entity, or one that is not a controller, gives an empty network instead
        // of an exception.
        Optional<WarehouseNetwork> network = level.getBlockEntity(controller)
                instanceof WarehouseControllerBlockEntity controllerBe
                ? controllerBe.network() : Optional.<WarehouseNetwork>empty();
        // An empty stack or an amount below 1 also reports "no_warehouse", so callers cannot tell
        // these from a missing network. No shipment is attached.
        if (network.isEmpty() || like.isEmpty() || amount < 1) {
            return new WarehouseNetwork.Shipping("no_warehouse", Optional.empty(), null);
        }
        return network.get().ship(target, ItemKey.of(like), amount);
    }
}
