/*
 * Opens a duct's side menu with the configuration carrot and drives it the way a client would.
 * Button ids edit the item line's mode and the side's priority, and a payload sets that side's
 * item filter. Remove-line buttons take lines off and hand their items back, until removing the
 * last one deletes the duct and invalidates the menu.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class UtilityDuctMenuTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();
    private final LogisticsWorld.Tester player = world.player();

    @Test
    void theCarrotOpensTheSideWhoseButtonsAndFilterEditTheDuct() {
        world.chest(A.north());
        UtilityDuctBlockEntity duct = world.duct(A, Line.ITEM, Line.ENERGY);
        // The player stands north of the duct, facing the north face the carrot hits.
        player.setPos(0.5, 64, -1.5);
        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrot);
        carrot.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64.5, 0.02), Direction.NORTH, A, false)));
        UtilityDuctMenu menu = (UtilityDuctMenu) player.containerMenu;
        assertEquals(Direction.NORTH, menu.side());

        // Button ids are a base plus a line's ordinal. One cycle of the item line's mode lands on
        // INPUT, and two priority clicks reach 2, as asserted below.
        menu.clickMenuButton(player, UtilityDuctMenu.BUTTON_CYCLE_MODE + Line.ITEM.ordinal());
        menu.clickMenuButton(player, UtilityDuctMenu.BUTTON_PRIORITY_UP);
        menu.clickMenuButton(player, UtilityDuctMenu.BUTTON_PRIORITY_UP);
        // The filter payload names cobblestone by registry key and applies only to the side the
        // menu was opened for.
        LogisticsWorld.send(player, new SetDuctFilterPayload(2,
                Optional.of(BuiltInRegistries.ITEM.getKey(Items.COBBLESTONE))));

        assertEquals(SideMode.INPUT, duct.mode(Line.ITEM, Direction.NORTH));
        assertEquals(2, duct.priority(Direction.NORTH));
        assertTrue(duct.filterAllows(Direction.NORTH, new ItemStack(Items.COBBLESTONE)));
        assertFalse(duct.filterAllows(Direction.NORTH, new ItemStack(Items.DIRT)));
        assertTrue(duct.filterAllows(Direction.SOUTH, new ItemStack(Items.DIRT)), "other sides stay open");

        // Removing energy leaves the item line, so the duct stays and a power cable goes to the
        // player's inventory.
        menu.clickMenuButton(player, UtilityDuctMenu.BUTTON_REMOVE_LINE + Line.ENERGY.ordinal());
        assertFalse(duct.has(Line.ENERGY));
        assertTrue(player.getInventory().contains(new ItemStack(ServusLogisticsItems.POWER_CABLE.get())));
        // With the item line gone too, no line is left, so the block turns to air and the open
        // menu's stillValid fails.
        menu.clickMenuButton(player, UtilityDuctMenu.BUTTON_REMOVE_LINE + Line.ITEM.ordinal());
        assertTrue(world.level.getBlockState(A).isAir(), "the last line takes the duct with it");
        assertFalse(menu.stillValid(player));
    }
}
