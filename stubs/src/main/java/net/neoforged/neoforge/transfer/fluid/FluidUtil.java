// Stand-in for NeoForge's FluidUtil: only what Servus calls.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class FluidUtil {
    private FluidUtil() {
    }

    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos,
                                                   @Nullable Direction side, @Nullable TransactionContext transaction) {
        ResourceHandler<FluidResource> handler = level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
        return handler != null && interactWithFluidHandler(player, hand, pos, handler, transaction);
    }

    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, BlockPos pos,
                                                   ResourceHandler<FluidResource> handler) {
        return interactWithFluidHandler(player, hand, pos, handler, null);
    }

    // Fills the held container from the handler, or else empties it into the handler.
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, BlockPos pos,
                                                   ResourceHandler<FluidResource> handler,
                                                   @Nullable TransactionContext transaction) {
        ResourceHandler<FluidResource> item =
                ItemAccess.forPlayerInteraction(player, hand).getCapability(Capabilities.Fluid.ITEM);
        if (item == null) return false;
        return ResourceHandlerUtil.moveFirst(handler, item, fluid -> true, Integer.MAX_VALUE, transaction) != null
                || ResourceHandlerUtil.moveFirst(item, handler, fluid -> true, Integer.MAX_VALUE, transaction) != null;
    }
}
