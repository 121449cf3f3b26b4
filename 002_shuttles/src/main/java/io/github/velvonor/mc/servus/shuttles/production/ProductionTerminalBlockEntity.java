/*
 * A production terminal block that sits on a data line. On server ticks it only drives the
 * inherited online lamp. As a MenuProvider it takes its title from its block and opens a
 * ProductionTerminalMenu bound to this entity.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import io.github.velvonor.mc.servus.foundation.production.DataLink;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A production terminal on a data line: it lights its online lamp and opens the production
 * terminal menu.
 */
public class ProductionTerminalBlockEntity extends DataLineBlockEntity implements MenuProvider, DataLink {
    public ProductionTerminalBlockEntity(BlockPos pos, BlockState state) {
        // The registered type is passed through a raw cast to fit the parent constructor's
        // parameter.
        super((BlockEntityType) ServusShuttlesBlockEntities.PRODUCTION_TERMINAL.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ProductionTerminalBlockEntity be) {
        // On a client level nothing happens; the lamp is driven only on the server.
        if (level instanceof ServerLevel server) be.tickOnlineLamp(server, state);
    }

    @Override
    public Component getDisplayName() {
        // Uses the block's translation key, so the title follows whichever block holds this
        // entity.
        return Component.translatable(this.getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Passes this entity so the menu is tied to this terminal.
        return new ProductionTerminalMenu(containerId, playerInventory, this);
    }
}
