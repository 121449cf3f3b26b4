/*
 * An item that is itself a shuttle tool, holding the ModuleSpec given at construction;
 * ShuttleModules.toolSpec reads that spec when the item is seated on a shuttle, and the tooltip
 * describes it.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A shuttle tool; the item itself is the module. */
public class ShuttleModuleItem extends Item {

    private final ModuleSpec spec;

    public ShuttleModuleItem(ModuleSpec spec, Item.Properties properties) {
        super(properties);
        this.spec = spec;
    }

    public ModuleSpec spec() {
        return spec;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            net.minecraft.world.item.component.TooltipDisplay display,
            java.util.function.Consumer<net.minecraft.network.chat.Component> tooltip,
            net.minecraft.world.item.TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        tooltip.accept(net.minecraft.network.chat.Component.translatable(
                        "tooltip.servus_shuttles.module.tool")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        // The key is built from the spec id, e.g. id "harvester" reads
        // tooltip.servus_shuttles.module.harvester, so each spec id needs a matching lang entry.
        tooltip.accept(net.minecraft.network.chat.Component.translatable(
                        "tooltip.servus_shuttles.module." + spec.id())
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        // ShuttleProfile.of turns the same wide flag into liftless, so this line marks tools that
        // change movement.
        if (spec.wide()) {
            tooltip.accept(net.minecraft.network.chat.Component.translatable(
                            "tooltip.servus_shuttles.module.wide")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
    }
}
