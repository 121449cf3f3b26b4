/*
 * Checks that a storage terminal at one site can browse and order stock from a second site owned
 * by the same player. Both sites are built by the site helper, which places a powered controller
 * with a wireless upgrade, two rails, a rack and a garage. The outpost rack is stocked and a
 * packing station is added. The player opens the terminal, selects the outpost by its SiteRecord
 * key, sees its iron, and requests 8. The request is tagged with that site, and after 600 ticks
 * the terminal's output holds the 8 ingots. Selecting an unknown key resets the view to the empty
 * string.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gametest.PowerFixtures;
import io.github.velvonor.mc.servus.shuttles.gametest.TerminalWiring;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RemoteSitesTest {
    /**
     * The base and the outpost sit six blocks apart on z, on the same y, so the two sites' racks
     * and garages do not overlap.
     */
    private static final BlockPos BASE = new BlockPos(2, 1, 2);
    private static final BlockPos BASE_ACCESS = new BlockPos(3, 1, 3);
    private static final BlockPos OUTPOST = new BlockPos(2, 1, 8);
    private static final BlockPos OUTPOST_PACKING = new BlockPos(4, 1, 9);

    /** A controller placed by the player, with rails beside it and a rack and a garage behind them. */
    private static WarehouseControllerBlockEntity site(ShuttlesWorld world, ShuttlesWorld.TestPlayer player,
            BlockPos controller) {
        // Placing the controller as the player makes that player its team. Both sites share a team
        // because the same player places them.
        WarehouseControllerBlockEntity placed = WarehouseFixtures.placeController(world.helper, controller, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        // The rails run at x 3 and 4 on the controller's own row, next to it.
        for (int x = 3; x <= 4; x++) {
            WarehouseFixtures.railOnStone(world.helper, new BlockPos(x, controller.getY(), controller.getZ()));
        }
        // The rack sits one block north of the rails at x 3, and the garage sits east of the rack
        // at x 4. For the outpost at (2,1,8), that puts the rack at (3,1,7).
        BlockPos rack = new BlockPos(3, controller.getY(), controller.getZ() - 1);
        WarehouseFixtures.rack(world.helper, rack, Direction.SOUTH);
        WarehouseFixtures.garage(world.helper, rack.east(), Direction.NORTH, 1);
        placed.wirelessUpgrade().insertItem(0, new ItemStack(ServusShuttlesItems.WIRELESS_UPGRADE.get()), false);
        // freeDraws and 1000 energy keep the site running during the test without a power source
        // nearby.
        PowerFixtures.freeDraws(placed);
        placed.setEnergy(1000);
        return placed;
    }

    @Test
    void terminalBrowsesAndRequestsFromAnotherSiteOfTheSameTeam() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos terminalPos = TerminalWiring.terminalPos(BASE_ACCESS);
        ShuttlesWorld.TestPlayer player = world.player(terminalPos);
        site(world, player, BASE);
        TerminalWiring.place(world.helper, BASE_ACCESS);
        site(world, player, OUTPOST);
        // (3,1,7) is the outpost's rack, so the 32 iron ingots belong to the remote site and not
        // to the base.
        WarehouseFixtures.stock(world.helper, new BlockPos(3, 1, 7), new ItemStack(Items.IRON_INGOT, 32));
        world.helper.setBlock(OUTPOST_PACKING, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        world.tick(60);
        String outpost = SiteRecord.key(world.level.dimension(), OUTPOST);

        world.use(player, terminalPos);
        StorageTerminalMenu menu = (StorageTerminalMenu) player.containerMenu;
        // The outpost must be listed among the sites with its trade flag set before it can be
        // selected.
        assertTrue(menu.stock().sites().stream().anyMatch(row -> row.key().equals(outpost) && row.trade()));
        ShuttlesWorld.send(player, new SelectSitePayload(outpost));
        assertEquals(outpost, menu.stock().view());
        assertEquals(32, menu.stock().entries().stream().filter(entry -> entry.stack().is(Items.IRON_INGOT))
                .mapToLong(StockEntry::count).sum());

        // The request is sent while the outpost is the selected view, so it targets the outpost's
        // stock.
        ShuttlesWorld.send(player, new RequestItemPayload(new ItemStack(Items.IRON_INGOT), 8));
        assertEquals("", menu.stock().message());
        StorageTerminalBlockEntity terminal = (StorageTerminalBlockEntity) world.level.getBlockEntity(terminalPos);
        // The remote field on the first queued request holds the outpost's key, which sends
        // delivery across sites.
        assertEquals(outpost, terminal.requests().get(0).remote);
        world.tick(600);
        assertEquals(8, terminal.outputCount(Items.IRON_INGOT));

        ShuttlesWorld.send(player, new SelectSitePayload("nowhere"));
        // "nowhere" matches no site, and the view falls back to the empty string.
        assertEquals("", menu.stock().view());
    }
}
