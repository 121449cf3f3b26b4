/*
 * Handles a wrench click on a sided block entity and applies its effects only on the server. A
 * shift-click runs the caller's dropContents callback, saves the block entity into a new item of
 * the block, drops that item and removes the block. A plain click turns the clicked world face
 * into a relative side and cycles it, either in the fluid layer or in the ordinary mode layer. The
 * player then sees the resulting status. The remaining methods build the translatable components
 * used in those messages.
 */
package io.github.velvonor.mc.servus.foundation.block;

import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideLayer;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.side.SideTank;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The shared side-config wrench interaction: shift drops the block-with-contents,
 * otherwise the clicked face cycles its mode and a status message reports the step.
 */
public final class SideConfigWrench {
    private SideConfigWrench() {
    }

    public static <T extends BlockEntity & SidedBlockEntity> InteractionResult use(
            UseOnContext context, Block block, T blockEntity, Runnable dropContents) {
        Level level = context.getLevel();
        // The client changes nothing and reports SUCCESS; the server performs the actual change.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();

        if (player != null && player.isShiftKeyDown()) {
            // The callback runs while the block entity is still in place, before it is saved into
            // the drop and before removeBlock.
            dropContents.run();
            ItemStack drop = new ItemStack(block);
            BlockEntityItems.saveToItem(blockEntity, drop, level.registryAccess());
            Block.popResource(level, pos, drop);
            level.removeBlock(pos, false);
            return InteractionResult.SUCCESS;
        }

        Direction face = context.getClickedFace();
        RelativeSide side = blockEntity.relativeSide(face);
        Component message;
        // Fluid cycling needs both a carrot set to the fluids layer and a non-null fluidSides; any
        // other item or layer falls through to the ordinary mode cycle.
        if (ConfigurationCarrotItem.layer(context.getItemInHand()) == SideLayer.FLUIDS
                && blockEntity.fluidSides() != null) {
            int value = blockEntity.cycleFluidSide(side);
            message = fluidMessage(side, value, blockEntity.sideTanks());
        } else {
            message = message(side, blockEntity.cycleSide(side));
        }
        if (player != null) {
            // Shown above the hotbar rather than in chat.
            player.sendOverlayMessage(message);
        }
        return InteractionResult.SUCCESS;
    }

    /** "Top" / "Oben" — a translatable {@link RelativeSide} name. */
    public static Component sideName(RelativeSide side) {
        // For example, TOP becomes the key gui.servus_foundation.side.top.
        return Component.translatable("gui.servus_foundation.side."
                + side.name().toLowerCase(Locale.ROOT));
    }

    public static Component modeName(SideMode mode) {
        return Component.translatable("gui.servus_foundation.side_mode." + mode.key());
    }

    /** A translatable {@link SideLayer} name. */
    public static Component layerName(SideLayer layer) {
        return Component.translatable("gui.servus_foundation.side_layer." + layer.key());
    }

    /** The per-tank fluid side row: 0 off, 1 every tank, else one named tank. */
    public static Component fluidName(int value, List<SideTank> tanks) {
        if (value == 0) {
            return Component.translatable("gui.servus_foundation.side_mode.off");
        }
        // Values from 2 upward index the tanks from 0, so value 3 names tanks.get(1); value 1, or
        // a value past the last tank, falls back to the every-tank name.
        int tank = value - 2;
        if (value != 1 && tank >= 0 && tank < tanks.size()) {
            return Component.translatable(tanks.get(tank).key());
        }
        return Component.translatable("gui.servus_foundation.fluid_side.all");
    }

    /** The wrench status line for a side and its mode. */
    public static Component message(RelativeSide side, SideMode mode) {
        return Component.translatable("gui.servus_foundation.side_line",
                sideName(side), modeName(mode));
    }

    /** {@link #message}'s per-tank counterpart for the fluid side rows. */
    public static Component fluidMessage(RelativeSide side, int value, List<SideTank> tanks) {
        return Component.translatable("gui.servus_foundation.side_line",
                sideName(side), fluidName(value, tanks));
    }
}
