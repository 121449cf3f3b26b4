package io.github.velvonor.mc.servus.foundation.block;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A block with a cursor tooltip gives its text here,
 * keeping tooltip content with its block.
 */
public interface TooltipBlock {
    /**
     * Append the tooltip lines for this block's item.
     */
    void appendTooltip(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                       Consumer<Component> tooltip, TooltipFlag flag);
}
