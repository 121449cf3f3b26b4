/*
 * A plain item whose only added behavior is one gray tooltip line after the base class's own
 * lines.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Goes into a controller's wireless slot and makes the site trade with other sites. */
public class WirelessUpgradeItem extends Item {

    public WirelessUpgradeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The base lines come first, so the gray line follows them.
        super.appendHoverText(stack, context, display, tooltip, flag);
        // The wording lives in the language files under this key, so changing the text needs no
        // code change.
        tooltip.accept(Component.translatable("item.servus_shuttles.wireless_upgrade.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
