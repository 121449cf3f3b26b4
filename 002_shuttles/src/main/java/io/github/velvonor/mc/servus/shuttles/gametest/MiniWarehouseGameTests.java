/*
 * End-to-end tests on a running mini warehouse: one asks through a storage terminal menu for the
 * rack's whole cobblestone stock and waits for it to reach the terminal's output; the other feeds
 * cobblestone into an inbound station and waits for it to be put away in the rack. Both wait ten
 * ticks for the network to form, act once, then use Waits.when with a 240-tick budget inside the
 * 300-tick timeout.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * The mini warehouse actually running: terminal, dispatcher and shuttles wired together, so each
 * test is one visitor action and one observable result.
 */
public final class MiniWarehouseGameTests {

    /**
     * Same origin as the other warehouse tests: rail 0 is here and the rack is north of it.
     */
    private static final BlockPos ORIGIN = new BlockPos(3, 1, 4);

    private MiniWarehouseGameTests() {}

    // === request =========================================================================

    @ServusGameTest(timeoutTicks = 300)
    public static void miniWarehouseServesARequest(GameTestHelper helper) {
        // The terminal is wired at the packing position and the rack holds exactly one stack of 64
        // cobblestone.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN)
                .withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 64));
        // The mock player only supplies the inventory the terminal menu needs.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = warehouse.terminal();
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            // A menu that is not online means the terminal never joined the network, and the
            // request would fail.
            helper.assertTrue(menu.stock().online(), "online");

            // Asks for all 64, so a full delivery has to empty the rack.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 64);
            // An empty message means the request was accepted; otherwise the message is shown in
            // the failure.
            helper.assertTrue(menu.stock().message().isEmpty(), "the request should go through, got " + menu.stock().message());

            Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 64, 240,
                    () -> "the shuttle should bring 64 cobblestone, output has "
                            + terminal.outputCount(Items.COBBLESTONE),
                    () -> {
                        // The whole stock has left the rack, so the rack count must drop to 0.
                        helper.assertTrue(warehouse.rackCount(Items.COBBLESTONE) == 0, "the rack should be empty");
                        helper.succeed();
                    });
        });
    }

    // === put away ========================================================================

    @ServusGameTest(timeoutTicks = 300)
    public static void miniWarehousePutsAway(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);

        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            // insertItem returns what the intake would not take; not a simulation (false).
            ItemStack left = Transfer.insertItem(station.intake(),
                    new ItemStack(Items.COBBLESTONE, 40), false);
            helper.assertTrue(left.isEmpty(), "the intake should take the stack");

            // The 40 cobblestone must all arrive in the rack within 240 ticks.
            Waits.when(helper, () -> warehouse.rackCount(Items.COBBLESTONE) == 40, 240,
                    () -> "the shuttle should put 40 cobblestone into the rack, it has "
                            + warehouse.rackCount(Items.COBBLESTONE),
                    () -> {
                        // Checks that the put-away emptied the station's buffer rather than
                        // leaving a copy behind.
                        helper.assertTrue(station.isEmpty(), "the station buffer should be empty");
                        helper.succeed();
                    });
        });
    }
}
