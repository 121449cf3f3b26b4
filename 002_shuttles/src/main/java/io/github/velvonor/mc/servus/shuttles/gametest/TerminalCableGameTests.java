/*
 * Game tests that build real wiring and drive a Storage Terminal through its menu the way a player
 * would: a warehouse with its rack, rail and garage, packing stations and data ducts, and the
 * terminal itself. Each scene places blocks, makes a mock survival player and a
 * StorageTerminalMenu on the terminal, then waits on a condition with Waits.when for a tick budget
 * before asserting. The warehouse helper returns its rack so a test can check later that it was
 * emptied, split or refilled. The cases cover delivery into the output, refusal when offline or
 * without a packing station, stock merged from two warehouses, cancelling, and hoppers being kept
 * out of the output.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The terminal sends whole requests over the cable network. Everything runs on built wiring:
 * terminal, data duct and packing station, and a real warehouse with its rail behind it.
 */
public final class TerminalCableGameTests {
    /**
     * Holds only static test methods, so no instance is ever made.
     */
    private TerminalCableGameTests() {
    }

    /**
     * A warehouse with its own rail below the controller and {@code count} of {@code stored} in its rack.
     *
     * @return the rack holding the stock
     */
    private static HeavyRackBlockEntity warehouse(GameTestHelper helper, BlockPos controller,
                                                  Item stored, int count) {
        WarehouseFixtures.controller(helper, controller);
        // The rail lies one block below the controller: rack to the west facing east toward the
        // rail, a second rail piece to the east and the garage to the north.
        BlockPos ring = controller.below();
        WarehouseFixtures.rail(helper, ring);
        WarehouseFixtures.rail(helper, ring.east());
        WarehouseFixtures.rack(helper, ring.west(), Direction.EAST);
        // The stock goes into the same rack position that is returned below, so the caller's rack
        // is the one the warehouse serves from.
        WarehouseFixtures.stock(helper, ring.west(), new ItemStack(stored, count));
        WarehouseFixtures.garage(helper, ring.north(), Direction.NORTH, 1);
        return helper.getBlockEntity(ring.west(), HeavyRackBlockEntity.class);
    }

    private static StorageTerminalBlockEntity terminal(GameTestHelper helper, BlockPos pos) {
        // The terminal is always placed facing north, and its block entity is returned for output
        // and request checks.
        helper.setBlock(pos, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        return helper.getBlockEntity(pos, StorageTerminalBlockEntity.class);
    }

    /**
     * The request goes into the cable network and its items come back into the terminal's output.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void terminalRequestArrivesAsPackets(GameTestHelper helper) {
        // Controller at (2,1,3), so its rack sits at (1,0,3) with 20 planks and the rail runs
        // along y 0 below.
        HeavyRackBlockEntity rack = warehouse(helper, new BlockPos(2, 1, 3), Items.OAK_PLANKS, 20);
        helper.setBlock(new BlockPos(3, 1, 3), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        TerminalWiring.railUnder(helper, new BlockPos(3, 1, 3));
        // Three ducts at x 4 to 6 join the packing station at x 3 to the terminal at x 7.
        for (int x = 4; x <= 6; x++) {
            TerminalWiring.dataDuct(helper, new BlockPos(x, 1, 3));
        }
        BlockPos termPos = new BlockPos(7, 1, 3);
        StorageTerminalBlockEntity term = terminal(helper, termPos);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), term);

        // The ONLINE lamp property is the signal that the line found a warehouse. The budget is 60
        // ticks before the failure message is used.
        Waits.when(helper, () -> helper.getBlockState(termPos).getValue(StorageNodeBlocks.ONLINE), 60,
                () -> "the terminal lamp should light once a warehouse is reachable", () -> {
                    helper.assertTrue(TerminalWiring.stockOf(menu, Items.OAK_PLANKS) == 20L,
                            "the terminal lists 20 planks");
                    // Requests the whole stock of 20, so success also means the rack ends up
                    // empty.
                    menu.request(ItemKey.of(new ItemStack(Items.OAK_PLANKS)), 20);
                    // An empty message means the request was accepted. Any refusal reason would
                    // show up here.
                    helper.assertTrue(menu.stock().message().isEmpty(),
                            "the request goes through, got " + menu.stock().message());
                    // A one-element array lets the polling lambda record a flag. The SENDING state
                    // is only visible while the row exists, and the row is gone by the time the
                    // final condition holds, so it has to be caught on some earlier poll.
                    final boolean[] sawSending = {false};
                    Waits.when(helper, () -> {
                                if (!menu.stock().requests().isEmpty()
                                        && menu.stock().requests().get(0).state().equals("SENDING")) {
                                    sawSending[0] = true;
                                }
                                // Both parts are needed: all 20 planks in the output, and the
                                // request row removed from the list.
                                return term.outputCount(Items.OAK_PLANKS) == 20 && menu.stock().requests().isEmpty();
                            }, 300,
                            () -> "20 planks should arrive, had " + term.outputCount(Items.OAK_PLANKS)
                                    + ", rows " + menu.stock().requests(),
                            () -> {
                                helper.assertTrue(sawSending[0], "the request showed the state sending on its way");
                                helper.assertTrue(rack.isEmpty(), "the rack was emptied");
                                helper.succeed();
                            });
                });
    }

    /**
     * No warehouse on the line: the lamp stays dark and requests are refused.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void terminalBesideControllerIsOffline(GameTestHelper helper) {
        // The terminal goes right beside the controller at (2,1,3), with no duct and no packing
        // station between them, and is expected to stay offline.
        warehouse(helper, new BlockPos(2, 1, 3), Items.COBBLESTONE, 10);
        BlockPos termPos = new BlockPos(3, 1, 3);
        StorageTerminalBlockEntity term = terminal(helper, termPos);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // A fixed 45-tick delay is used instead of a poll, because the test checks that nothing
        // changes: the lamp must still be dark after the line had time to form.
        helper.runAfterDelay(45, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), term);
            // Both parts are checked: the stock view must say offline, and its reason must be
            // exactly "no_warehouse".
            helper.assertTrue(!menu.stock().online() && menu.stock().reason().equals("no_warehouse"),
                    "the terminal should say no warehouse is reachable, got " + menu.stock().reason());
            helper.assertTrue(!helper.getBlockState(termPos).getValue(StorageNodeBlocks.ONLINE),
                    "the lamp stays dark");
            // Even with 10 cobblestone in the rack, the request must come back with the message
            // "offline".
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 5);
            helper.assertTrue(menu.stock().message().equals("offline"),
                    "requests are refused, got " + menu.stock().message());
            helper.succeed();
        });
    }

    /**
     * Two warehouses on the line are one system: stock sums up, and a request pulls from the
     * fuller one first.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void twoWarehousesMergeAndSplit(GameTestHelper helper) {
        // First warehouse with its controller at (2,1,1) and 30 cobblestone. The second is at
        // (2,1,8) with 20, and each gets a packing station one block east.
        HeavyRackBlockEntity first = warehouse(helper, new BlockPos(2, 1, 1), Items.COBBLESTONE, 30);
        helper.setBlock(new BlockPos(3, 1, 1), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        TerminalWiring.railUnder(helper, new BlockPos(3, 1, 1));

        HeavyRackBlockEntity second = warehouse(helper, new BlockPos(2, 1, 8), Items.COBBLESTONE, 20);
        helper.setBlock(new BlockPos(3, 1, 8), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        TerminalWiring.railUnder(helper, new BlockPos(3, 1, 8));

        // One run of duct from station to station; the terminal sits beside it.
        for (int z = 1; z <= 8; z++) {
            TerminalWiring.dataDuct(helper, new BlockPos(4, 1, z));
        }
        StorageTerminalBlockEntity term = terminal(helper, new BlockPos(5, 1, 4));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), term);

        // 50 is the sum of 30 and 20, so reaching it shows both warehouses are listed as one
        // stock.
        Waits.when(helper, () -> TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 50, 60,
                () -> "the terminal should list 50 cobblestone from both warehouses, had "
                        + TerminalWiring.stockOf(menu, Items.COBBLESTONE), () -> {
                    // 40 is more than either rack holds alone. Taking from the fuller one first
                    // gives 30 from the first and 10 from the second, which leaves 20 - 10 = 10.
                    menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 40);
                    helper.assertTrue(menu.stock().message().isEmpty(),
                            "the request goes through, got " + menu.stock().message());
                    // This wait gets 360 ticks, more than the single-warehouse case, since stock
                    // comes from two warehouses.
                    Waits.when(helper, () -> term.outputCount(Items.COBBLESTONE) == 40
                                    && menu.stock().requests().isEmpty(), 360,
                            () -> "40 cobblestone should arrive, had " + term.outputCount(Items.COBBLESTONE)
                                    + ", rows " + menu.stock().requests(), () -> {
                                int secondLeft = WarehouseFixtures.count(second, Items.COBBLESTONE);
                                helper.assertTrue(first.isEmpty() && secondLeft == 10,
                                        "30 come from the fuller warehouse and 10 from the other, left "
                                                + WarehouseFixtures.count(first, Items.COBBLESTONE) + " and " + secondLeft);
                                helper.succeed();
                            });
                });
    }

    /**
     * Cancelling an open request puts the picked stacks back.
     */
    @ServusGameTest(timeoutTicks = 500)
    public static void terminalCancelPutsPicksBack(GameTestHelper helper) {
        // 64 cobblestone, all of which is requested below, so a full return means the rack reads
        // 64 again.
        HeavyRackBlockEntity rack = warehouse(helper, new BlockPos(2, 1, 3), Items.COBBLESTONE, 64);
        helper.setBlock(new BlockPos(3, 1, 3), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        TerminalWiring.railUnder(helper, new BlockPos(3, 1, 3));
        TerminalWiring.dataDuct(helper, new BlockPos(4, 1, 3));
        StorageTerminalBlockEntity term = terminal(helper, new BlockPos(5, 1, 3));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), term);
        Waits.when(helper, () -> TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 64, 60,
                () -> "the warehouse should be reachable", () -> {
                    menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 64);
                    // The only open row is the one just made, so index 0 gives its id for the
                    // cancel.
                    int id = menu.stock().requests().get(0).id();
                    menu.cancel(id);
                    // The row must be gone right after cancel returns, before any ticks pass.
                    helper.assertTrue(menu.stock().requests().isEmpty(), "the cancelled request leaves the list");
                    // Stacks already picked may still be on their way. The test allows up to 400
                    // ticks for them to go back into the rack.
                    Waits.when(helper, () -> WarehouseFixtures.count(rack, Items.COBBLESTONE) == 64, 400,
                            () -> "the cobblestone should end back in the rack, rack has "
                                    + WarehouseFixtures.count(rack, Items.COBBLESTONE) + ", output "
                                    + term.outputCount(Items.COBBLESTONE), () -> {
                                // Checked after the rack is whole, so no part of the cancelled
                                // request slipped into the output.
                                helper.assertTrue(term.outputCount(Items.COBBLESTONE) == 0,
                                        "nothing reached the terminal");
                                helper.succeed();
                            });
                });
    }

    /**
     * The output slot is pull only: a hopper under the terminal takes nothing from it.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void hopperCannotTakeTerminalOutput(GameTestHelper helper) {
        // A vanilla hopper pulls from the container directly above it, so the terminal is placed
        // at (3,2,3) right on top of it.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.HOPPER.defaultBlockState());
        StorageTerminalBlockEntity term = terminal(helper, new BlockPos(3, 2, 3));
        // The output slot is filled directly, with no network at all, so only the hopper could
        // move these items.
        term.output().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 10));

        // 40 ticks give the hopper several of its transfer cycles to try a pull.
        helper.runAfterDelay(40, () -> {
            HopperBlockEntity hopper = helper.getBlockEntity(
                    new BlockPos(3, 1, 3), HopperBlockEntity.class);
            helper.assertTrue(term.outputCount(Items.COBBLESTONE) == 10, "the output keeps its 10 cobblestone");
            helper.assertTrue(hopper.isEmpty(), "the hopper took nothing");
            helper.succeed();
        });
    }

    /**
     * Without a packing station on the line a request is refused right away.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void terminalRequestWithoutPackingStationIsRefused(GameTestHelper helper) {
        // Ducts and terminal are wired straight to the controller with no packing station. The
        // stock can still be listed, but delivery has no station to go through.
        warehouse(helper, new BlockPos(2, 1, 3), Items.COBBLESTONE, 10);
        TerminalWiring.dataDuct(helper, new BlockPos(3, 1, 3));
        StorageTerminalBlockEntity term = terminal(helper, new BlockPos(4, 1, 3));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), term);
        // Waiting for the 10 cobblestone to show ensures the refusal below comes from the missing
        // station and not from a line that is not ready yet.
        Waits.when(helper, () -> TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 10, 60,
                () -> "the controller on the line should make the stock visible", () -> {
                    menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 5);
                    // The refusal must name the missing station, and no row may be left open.
                    helper.assertTrue(menu.stock().message().equals("no_packing_station"),
                            "the request is refused, got " + menu.stock().message());
                    helper.assertTrue(menu.stock().requests().isEmpty(), "no request is left open");
                    helper.succeed();
                });
    }
}
