/*
 * Block item for the controller that appends tooltip lines for the site name and stored energy
 * carried as item components, after the material item's own lines.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import io.github.velvonor.mc.servus.foundation.material.MaterialBlockItem;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

public class WarehouseControllerItem extends MaterialBlockItem {

    public WarehouseControllerItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                TooltipContext context,
                                TooltipDisplay display,
                                Consumer<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        carriedLines(stack).forEach(tooltip);
    }

    /**
     * Static, so other callers can reuse the lines. It returns an empty list when neither
     * component is present. The name line comes only for a non-empty name and the energy line only
     * for a positive amount formatted by ControllerEnergy.format, always name first.
     */
    public static List<Component> carriedLines(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        String name = stack.get(ServusShuttlesComponents.SITE_NAME.get());
        if (name != null && !name.isEmpty()) {
            lines.add(Component.translatable("tooltip.servus_shuttles.warehouse_controller.site", name)
                    .withStyle(ChatFormatting.GRAY));
        }
        Integer energy = stack.get(ServusShuttlesComponents.CONTROLLER_ENERGY.get());
        if (energy != null && energy > 0) {
            lines.add(Component.translatable("tooltip.servus_shuttles.warehouse_controller.energy",
                            ControllerEnergy.format(energy))
                    .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }
}
