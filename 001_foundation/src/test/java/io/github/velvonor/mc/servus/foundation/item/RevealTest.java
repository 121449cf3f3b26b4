package io.github.velvonor.mc.servus.foundation.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Checks Reveal's three queries against what the player holds or wears. Goggles in the main hand
 * reveal nothing. A data potato in the off hand makes analysing true and configuring false. Worn
 * on the head, the same goggles stack makes configuring, analysing and seeing through panels all
 * true. Each hand is emptied before the next case, so an earlier item cannot affect a later one.
 */
class RevealTest {
    private final MachineWorld world = new MachineWorld();

    @Test
    void wornGogglesCountAsCarrotAndPotatoHeldOnesDoNot() {
        Player player = world.player();
        ItemStack goggles = new ItemStack(ServusFoundationItems.GOGGLES.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, goggles);
        assertFalse(Reveal.configuring(player) || Reveal.analysing(player), "goggles in the hand reveal nothing");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ServusFoundationItems.DATA_POTATO.get()));
        assertTrue(Reveal.analysing(player) && !Reveal.configuring(player), "the potato analyses only");

        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.HEAD, goggles);
        assertTrue(Reveal.configuring(player) && Reveal.analysing(player) && Reveal.seesThroughPanels(player));
    }
}
