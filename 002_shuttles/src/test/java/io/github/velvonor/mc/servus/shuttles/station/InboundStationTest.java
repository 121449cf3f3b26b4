/*
 * Checks the inbound station in two settings. Inside a mini warehouse, items piped in from above
 * are moved into the rack, and the station ends empty with no offline reason. Standing alone, the
 * station offers no item capability at its front. Items put directly into its intake stay in its
 * buffer, and it reports that there is no controller.
 */
package io.github.velvonor.mc.servus.shuttles.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.menu.InboundStationMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

class InboundStationTest {
    @Test
    void itemsPipedIntoTheStationArePutAwayIntoTheRack() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4));
        InboundStationBlockEntity station = warehouse.withInbound();
        // Twenty ticks let the station join the warehouse network before the player opens it and
        // items are piped in.
        world.tick(20);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.inboundPos());
        world.use(player, warehouse.inboundPos());
        assertTrue(player.clientMenu() instanceof InboundStationMenu);

        // The capability is taken from the UP side, where a pipe above the station would connect.
        var pipe = world.level.getCapability(Capabilities.Item.BLOCK, warehouse.inboundPos(), Direction.UP);
        // insertItem returns whatever was not accepted, so an empty result means all 10 bread went
        // in.
        assertTrue(Transfer.insertItem(pipe, new ItemStack(Items.BREAD, 10), false).isEmpty());
        // Four hundred ticks give shuttles time to carry the bread to the rack. After that the
        // rack holds all 10, the station is empty, and the offline reason is the empty string.
        world.tick(400);
        assertEquals(10, warehouse.rackCount(Items.BREAD));
        assertTrue(station.isEmpty());
        assertEquals("", station.offlineReason());
    }

    @Test
    void aLoneStationKeepsItsItemsSaysWhyAndTakesNothingAtItsFront() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        InboundStationBlockEntity station = WarehouseFixtures.inbound(world.helper, at, Direction.NORTH);
        // The station faces north, and its front exposes no item handler, so nothing can be
        // inserted from that side.
        assertNull(world.level.getCapability(Capabilities.Item.BLOCK, at, Direction.NORTH));

        // Inserting into intake directly skips the capability, so the buffer fills even with no
        // controller nearby.
        Transfer.insertItem(station.intake(), new ItemStack(Items.BREAD, 10), false);
        world.tick(40);
        assertEquals("no_controller", station.offlineReason());
        // All 10 bread stay in buffer slot 0 because the station has nowhere to send them.
        assertEquals(10, station.buffer().getStackInSlot(0).getCount());
    }
}
