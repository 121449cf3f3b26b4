/*
 * Opens a packing station attached to a mini warehouse and checks that the client menu reports the
 * same buffer, outgoing and upgrade slot counts as the block entity. It then pushes 10 bread
 * through the station's packet inlet capability and expects all of it in the rack after 400 ticks.
 */
package io.github.velvonor.mc.servus.shuttles.packing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PackingStationTest {
    @Test
    void stationOpensWithItsSlotCountsAndPutsArrivingPacketsAway() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4)).withPackingStation();
        world.tick(20);
        PackingStationBlockEntity point = (PackingStationBlockEntity) world.level.getBlockEntity(warehouse.packingPos());
        ShuttlesWorld.TestPlayer player = world.player(warehouse.packingPos());
        world.use(player, warehouse.packingPos());
        PackingStationMenu menu = (PackingStationMenu) player.clientMenu();
        // The counts are read from the client menu, so a mismatch here means the client sees a
        // different slot layout than the station has.
        assertEquals(point.buffer().getSlots(), menu.toStorageSlots());
        assertEquals(point.outgoing().getSlots(), menu.toNetworkSlots());
        assertEquals(point.upgrades().getSlots(), menu.upgradeSlots());

        // The capability is looked up with a null side; an empty remainder from the non-simulated
        // insert means the inlet took all 10.
        var inlet = world.level.getCapability(ServusFoundationCapabilities.PACKET_INLET, warehouse.packingPos(), null);
        assertTrue(Transfer.insertItem(inlet, new ItemStack(Items.BREAD, 10), false).isEmpty());
        world.tick(400);
        assertEquals(10, warehouse.rackCount(Items.BREAD));
    }
}
