package io.github.velvonor.mc.servus.foundation.material;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * The item of a material block. The stack's {@link MaterialContent#MATERIAL} goes to the placed
 * block entity with the other components; the tooltip names the material.
 */
public class MaterialBlockItem extends BlockItem {

    public MaterialBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** "Stone: Stone Bricks": the kind's label with the carried (or default) material block. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        MaterialKind kind = Material.kindOf(stack);
        tooltip.accept(Component.translatable(kind.tooltipKey(),
                Material.block(Material.of(stack), kind).getName()).withStyle(ChatFormatting.GRAY));
    }
}
