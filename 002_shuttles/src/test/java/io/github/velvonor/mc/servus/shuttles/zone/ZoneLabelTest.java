/*
 * Covers the zone label item end to end. Using it opens a menu bound to the held stack, name and
 * tag payloads edit that stack, and using it on a rack copies the zone name and tag filter onto
 * the rack. The warehouse network counts that rack after a few ticks. A second test checks that
 * long names are cut and that a blank name yields no zone definition.
 */
package io.github.velvonor.mc.servus.shuttles.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.menu.ZoneLabelMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ZoneLabelTest {
    @Test
    void labelNamedInItsDialogStampsItsZoneOntoARack() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4));
        world.tick(10);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.rackPos());
        ItemStack label = new ItemStack(ServusShuttlesItems.ZONE_LABEL.get());
        player.hold(label);

        label.getItem().use(world.level, player, InteractionHand.MAIN_HAND);
        ZoneLabelMenu menu = (ZoneLabelMenu) player.clientMenu();
        assertEquals(label, menu.label());
        // Leading and trailing spaces are dropped and the section sign is removed while the c
        // after it stays, so the name becomes cOres.
        ShuttlesWorld.send(player, new SetLabelNamePayload("  §cOres "));
        ShuttlesWorld.send(player, new SetLabelTagsPayload("#c:ores"));
        assertEquals("cOres", label.getHoverName().getString());

        BlockPos rack = warehouse.rackPos();
        label.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(rack), Direction.SOUTH, rack, false)));
        assertEquals("cOres", warehouse.rack().zone());
        assertEquals(List.of("c:ores"), warehouse.rack().zoneFilter().tags());
        world.tick(10);
        // The network keys the count by the lowercased name, cOres becoming cores, with the one
        // rack in it.
        assertEquals(Map.of("cores", 1), warehouse.network().zoneBlockCounts());
    }

    @Test
    void longNamesAreCutAndABlankNameMakesNoZone() {
        assertEquals(ZoneNames.MAX_LENGTH, ZoneNames.display("x".repeat(40)).length());
        ItemStack blank = new ItemStack(ServusShuttlesItems.ZONE_LABEL.get());
        // The name holds only spaces, a tab and a section sign, so nothing is left to name a zone.
        blank.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(" \t§ "));
        assertNull(ZoneDefinition.of(blank));
    }
}
