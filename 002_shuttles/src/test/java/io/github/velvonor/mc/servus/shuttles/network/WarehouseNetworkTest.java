/*
 * Builds a small warehouse with a controller, rails and a rack, and checks its network status as
 * controllers are added and removed. One controller brings it online and indexes the rack, two
 * give MULTIPLE_CONTROLLERS, and none gives NO_CONTROLLER. Removing the extra controllers leaves
 * the first one in charge. The status settles over ticks, so each change is followed by world.tick
 * before any check.
 */
package io.github.velvonor.mc.servus.shuttles.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class WarehouseNetworkTest {
    private static final ItemKey COBBLE = ItemKey.of(new ItemStack(Items.COBBLESTONE));

    @Test
    void controllerRailsAndRackFormAnOnlineWarehouseThatIndexesTheRack() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4), false)
                .stock(new ItemStack(Items.COBBLESTONE, 20));
        world.tick(40);

        WarehouseNetwork network = warehouse.network();
        assertEquals(WarehouseNetwork.Status.ONLINE, network.status());
        // The index counts all 20 cobblestone stocked in the rack, looked up by item key.
        assertEquals(20, network.index().count(COBBLE));
        assertTrue(world.level.getBlockState(warehouse.controllerPos()).getValue(StorageNodeBlocks.ONLINE));
    }

    @Test
    void warehouseIsOnlineOnlyWithExactlyOneController() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4), false);
        BlockPos second = warehouse.railPos(0).south();
        // The second controller sits south of the first rail, so it joins the same network.
        WarehouseFixtures.controller(world.helper, second);
        world.tick(20);
        assertEquals(WarehouseNetwork.Status.MULTIPLE_CONTROLLERS, warehouse.network().status());

        world.level.removeBlock(second, false);
        world.level.removeBlock(warehouse.controllerPos(), false);
        world.tick(20);
        // With both controllers gone, the network is read through a rail's block entity, and
        // orElseThrow fails the test if that rail belongs to none.
        StorageNodeBlockEntity rail = (StorageNodeBlockEntity) world.level.getBlockEntity(warehouse.railPos(0));
        assertEquals(WarehouseNetwork.Status.NO_CONTROLLER, rail.network().orElseThrow().status());
    }

    @Test
    void theRemainingControllerTakesOverWhenTheOthersAreRemoved() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4), false);
        BlockPos second = warehouse.railPos(0).south();
        WarehouseFixtures.controller(world.helper, second);
        world.tick(20);
        world.level.removeBlock(second, false);
        world.tick(20);
        assertEquals(WarehouseNetwork.Status.ONLINE, warehouse.network().status());
        assertEquals(Optional.of(warehouse.controllerPos()), warehouse.network().controllerPos());

        // With three, the last one placed goes first and leaves two behind.
        BlockPos third = warehouse.railPos(1).south();
        // The second spot is reused, and the third sits south of the second rail. After both are
        // removed, the original controller must still be the one reported.
        WarehouseFixtures.controller(world.helper, second);
        WarehouseFixtures.controller(world.helper, third);
        world.tick(20);
        world.level.removeBlock(third, false);
        world.level.removeBlock(second, false);
        world.tick(20);
        assertEquals(Optional.of(warehouse.controllerPos()), warehouse.network().controllerPos());
    }
}
