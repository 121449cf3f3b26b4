package io.github.velvonor.mc.servus.shuttles.rack;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * The heavy rack item. It carries the rack's wood ({@link HeavyRackBlockEntity#woodOf}), which
 * the placed bay takes over, and names it in the tooltip.
 */
public class HeavyRackItem extends BlockItem {
    public HeavyRackItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        // A stack without wood shows the default oak.
        Block wood = BuiltInRegistries.BLOCK.getValue(HeavyRackBlockEntity.woodOf(stack));
        tooltip.accept(Component.translatable("tooltip.servus_shuttles.heavy_rack.wood", wood.getName())
                .withStyle(ChatFormatting.GRAY));
    }
}
