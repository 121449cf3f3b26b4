/*
 * Places an outbound station beside a mini warehouse, opens its menu and sets keep slots through
 * KeepSlotPayload as a client would. Over the following ticks the station pulls the kept items
 * from the warehouse rack into its buffer. A requested amount is held to KEEP_LIMIT, and a
 * shift-click on a keep slot leaves the setting as it was.
 */
package io.github.velvonor.mc.servus.shuttles.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.menu.OutboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class OutboundStationTest {
    @Test
    void keepSlotsAreRestockedFromTheWarehouseAndCappedAtTheKeepLimit() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4))
                .stock(new ItemStack(Items.COBBLESTONE, 20));
        // The station goes at the position the fixture reports as inboundPos, facing south, and
        // the player uses that same spot to open it.
        OutboundStationBlockEntity station = WarehouseFixtures.outbound(world.helper, warehouse.inboundPos(),
                Direction.SOUTH);
        world.tick(20);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.inboundPos());
        world.use(player, warehouse.inboundPos());
        assertTrue(player.clientMenu() instanceof OutboundStationMenu);

        ShuttlesWorld.send(player, new KeepSlotPayload(0, new ItemStack(Items.COBBLESTONE), 8));
        world.tick(400);
        // 8 of the 20 cobblestone move to the station buffer and 20 - 8 = 12 stay in the rack, so
        // the items are moved, not copied.
        assertEquals(8, station.bufferCount(ItemKey.of(new ItemStack(Items.COBBLESTONE))));
        assertEquals(12, warehouse.rackCount(Items.COBBLESTONE));

        ShuttlesWorld.send(player, new KeepSlotPayload(1, new ItemStack(Items.BREAD), 100_000));
        // No ticks run between the send and the check, so the request of 100000 is already held to
        // KEEP_LIMIT by the time send returns.
        assertEquals(OutboundStationBlockEntity.KEEP_LIMIT, station.keep().getStackInSlot(1).getCount());
    }

    @Test
    void shiftClickingAKeepSlotKeepsItsSetting() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4));
        OutboundStationBlockEntity station = WarehouseFixtures.outbound(world.helper, warehouse.inboundPos(),
                Direction.SOUTH);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.inboundPos());
        world.use(player, warehouse.inboundPos());
        ShuttlesWorld.send(player, new KeepSlotPayload(0, new ItemStack(Items.COBBLESTONE), 8));

        // A QUICK_MOVE click on menu slot 0 must leave keep slot 0 at 8.
        player.containerMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(8, station.keep().getStackInSlot(0).getCount());
    }
}
