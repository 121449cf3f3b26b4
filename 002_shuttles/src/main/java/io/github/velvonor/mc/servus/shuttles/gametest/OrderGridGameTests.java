/*
 * Game tests for the storage terminal's order grid, covering both starting a crafting order and
 * saving the grid as a pattern. Most tests build a line with a CPU and stations through
 * StationHandsGameTests.setup and open a StorageTerminalMenu for a mock survival player on the
 * terminal reached through ACCESS. They then wait with Waits.when until stocked holds before
 * touching the menu, because orderGrid, preview and startOrder depend on the line having joined.
 * Each test then drives the menu with setGhost, fillGhosts, preview, startOrder or savePattern. It
 * checks the terminal's requests, the grid cells, the line's PatternLibrary and finally the
 * terminal's output slots.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewRequestPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** The order grid: start a crafting job, or craft once without saving it. */
public final class OrderGridGameTests {
    /**
     * ACCESS is the position handed to TerminalWiring, both for building menus and for the
     * data-line readiness check. MINI_ORIGIN and MINI_TERMINAL place and address the separate
     * mini-warehouse used only by the no-CPU test.
     */
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
    private static final BlockPos MINI_ORIGIN = new BlockPos(4, 1, 2);
    private static final BlockPos MINI_TERMINAL = new BlockPos(5, 1, 3);
    /**
     * Oak planks ghosted into these four grid cells are what the tests expect to give a crafting
     * table, which craftingTableSaved and the output checks look for.
     */
    private static final int[] SQUARE = {0, 1, 3, 4};

    private OrderGridGameTests() {
    }

    /**
     * Builds a fresh menu bound to the terminal that TerminalWiring resolves from ACCESS, using
     * the player's real inventory. Tests build it once, before waiting, and keep it for the whole
     * run.
     */
    private static StorageTerminalMenu menu(GameTestHelper helper, Player player) {
        return new StorageTerminalMenu(1, player.getInventory(), TerminalWiring.at(helper, ACCESS));
    }

    /**
     * True only once DataLines reports the terminal's line ready and the menu's stock listing
     * shows oak planks. Every CPU test waits on this before driving the grid.
     */
    private static boolean stocked(GameTestHelper helper, StorageTerminalMenu menu) {
        return DataLines.ready(helper, TerminalWiring.terminalPos(ACCESS), 2)
                && menu.stock().entries().stream().anyMatch(entry -> entry.stack().is(Items.OAK_PLANKS));
    }

    /**
     * Only ghost stacks are set, so no real items move. transferSetsStockedGhosts relies on this
     * when it checks that the inventory and rack counts are unchanged.
     */
    private static void craftingTableGrid(StorageTerminalMenu menu) {
        for (int cell : SQUARE) {
            menu.setGhost(cell, new ItemStack(Items.OAK_PLANKS));
        }
    }

    /**
     * Scans every pattern stored for the test's line and reports whether any of them results in a
     * crafting table. This is how the tests tell a saved pattern from a one-off order.
     */
    private static boolean craftingTableSaved(GameTestHelper helper) {
        return PatternLibrary.entries(helper.getLevel(), StationHandsGameTests.line(helper)).stream()
                .anyMatch(entry -> entry.pattern().result().is(Items.CRAFTING_TABLE));
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void noOrderGridWithoutCpu(GameTestHelper helper) {
        // The warehouse has a terminal and 8 oak planks but no CPU or Crafting Station, so the
        // grid must stay closed even though stock is present.
        MiniWarehouse.build(helper, MINI_ORIGIN).withTerminal().stock(new ItemStack(Items.OAK_PLANKS, 8));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalMenu menu = TerminalWiring.menu(helper, player, MINI_TERMINAL);
            helper.assertTrue(menu.stock().online(), "the warehouse should be online");
            helper.assertFalse(menu.stock().orderGrid(),
                    "no Craft button without a CPU and a Crafting Station");
            craftingTableGrid(menu);
            // Starting with a full crafting-table grid must still be refused here. The stock
            // message is put into the failure text to show why.
            menu.startOrder(1);
            helper.assertTrue(menu.terminal().requests().isEmpty(),
                    "no order is made, message " + menu.stock().message());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void orderGridWithCpuAndStation(GameTestHelper helper) {
        // setup(helper, 16) leaves 16 oak planks in the rack, as transferSetsStockedGhosts
        // asserts.
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = menu(helper, player);
        // The wait of up to 160 ticks fits inside the 200-tick timeout.
        Waits.when(helper, () -> stocked(helper, menu), 160,
                () -> "stations and CPU should join the line", () -> {
                    helper.assertTrue(menu.stock().orderGrid(), "the Craft button should be offered");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void transferSetsStockedGhosts(GameTestHelper helper) {
        HeavyRackBlockEntity rack = StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.getInventory().add(new ItemStack(Items.BIRCH_PLANKS, 5));
        StorageTerminalMenu menu = menu(helper, player);
        Waits.when(helper, () -> stocked(helper, menu), 160,
                () -> "stations and CPU should join the line", () -> {
                    // Each candidate list offers birch before oak. The player holds 5 birch planks
                    // while the warehouse holds oak, and the test expects the stocked oak to be
                    // picked for cells 1 and 4.
                    java.util.List<ItemStack> planks = java.util.List.of(
                            new ItemStack(Items.BIRCH_PLANKS), new ItemStack(Items.OAK_PLANKS));
                    menu.fillGhosts(java.util.List.of(java.util.List.of(), planks,
                            java.util.List.of(), java.util.List.of(), planks,
                            java.util.List.of(), java.util.List.of(), java.util.List.of(),
                            java.util.List.of()));
                    helper.assertTrue(menu.gridCells().get(1).is(Items.OAK_PLANKS)
                            && menu.gridCells().get(4).is(Items.OAK_PLANKS),
                            "the stocked oak planks are chosen, got " + menu.gridCells());
                    helper.assertTrue(player.getInventory().countItem(Items.BIRCH_PLANKS) == 5,
                            "the inventory keeps its planks");
                    helper.assertTrue(WarehouseFixtures.count(rack, Items.OAK_PLANKS) == 16,
                            "the rack keeps its planks");
                    // With planks ghosted in cells 1 and 4, the preview in ORDER mode must name
                    // sticks and report the pattern as already saved.
                    CraftPreviewPayload preview =
                            menu.preview(ItemStack.EMPTY, 4, CraftPreviewRequestPayload.Mode.ORDER);
                    helper.assertTrue(preview.item().is(Items.STICK) && preview.patternSaved(),
                            "the sticks pattern is known, got " + preview);
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 1400)
    public static void oneOffOrderCrafts(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = menu(helper, player);
        Waits.when(helper, () -> stocked(helper, menu), 160,
                () -> "stations and CPU should join the line", () -> {
                    craftingTableGrid(menu);
                    CraftPreviewPayload preview =
                            menu.preview(ItemStack.EMPTY, 1, CraftPreviewRequestPayload.Mode.ORDER);
                    // A one-off grid must be startable yet not count as a saved pattern.
                    helper.assertTrue(preview.startable() && !preview.patternSaved(),
                            "a one-off crafting table can start, got " + preview);
                    menu.startOrder(1);
                    StorageTerminalBlockEntity terminal = menu.terminal();
                    // An empty message together with exactly one request shows the order started.
                    // Saving nothing and clearing the grid are checked next.
                    helper.assertTrue(menu.stock().message().isEmpty()
                                    && terminal.requests().size() == 1,
                            "one request should be listed, message " + menu.stock().message());
                    helper.assertFalse(craftingTableSaved(helper), "a one-off start saves no pattern");
                    helper.assertTrue(menu.gridCells().stream().allMatch(ItemStack::isEmpty),
                            "the started order clears the grid");
                    // This nested wait can take 1200 ticks after an outer wait of up to 160. The
                    // total of 1360 stays under the 1400-tick timeout.
                    Waits.when(helper, () -> terminal.outputCount(Items.CRAFTING_TABLE) >= 1, 1200,
                            () -> "the crafting table should land in the output slots",
                            helper::succeed);
                });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void saveAsPatternStores(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = menu(helper, player);
        Waits.when(helper, () -> stocked(helper, menu), 160,
                () -> "stations and CPU should join the line", () -> {
                    craftingTableGrid(menu);
                    // Saving must leave no message, start no request and add a crafting-table
                    // pattern to the library.
                    menu.savePattern();
                    helper.assertTrue(menu.stock().message().isEmpty(),
                            "no message, got " + menu.stock().message());
                    helper.assertTrue(menu.terminal().requests().isEmpty(),
                            "saving starts no order");
                    helper.assertTrue(craftingTableSaved(helper),
                            "the crafting table pattern is stored");
                    // The same grid previewed again must now count as a saved pattern.
                    CraftPreviewPayload preview =
                            menu.preview(ItemStack.EMPTY, 1, CraftPreviewRequestPayload.Mode.ORDER);
                    helper.assertTrue(preview.patternSaved(),
                            "the grid is now a known pattern");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void refusedSaveKeepsGrid(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = menu(helper, player);
        Waits.when(helper, () -> stocked(helper, menu), 160,
                () -> "stations and CPU should join the line", () -> {
                    // A lone stick in cell 4 matches no recipe. The save is refused with
                    // "no_match", and the grid keeps its contents so the player can fix it.
                    menu.setGhost(4, new ItemStack(Items.STICK));
                    menu.savePattern();
                    helper.assertTrue(menu.stock().message().equals("no_match"),
                            "the grid matches nothing, got " + menu.stock().message());
                    helper.assertTrue(menu.gridCells().get(4).is(Items.STICK),
                            "the grid keeps its stick");
                    helper.assertTrue(menu.terminal().requests().isEmpty(), "no order starts");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 1400)
    public static void oneOffOrderSurvivesReload(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = menu(helper, player);
        Waits.when(helper, () -> stocked(helper, menu), 160,
                () -> "stations and CPU should join the line", () -> {
                    craftingTableGrid(menu);
                    menu.startOrder(1);
                    // The test takes the first CPU on the line, which is where the one-off order
                    // just started is expected to live.
                    CpuBlockEntity cpu = CpuOrders.cpus(helper.getLevel(),
                            StationHandsGameTests.line(helper)).get(0);
                    HolderLookup.Provider registries = helper.getLevel().registryAccess();
                    // Saves the CPU's order book and loads it back into the same book with the
                    // level's registries, so the one-off pattern has to survive serialisation.
                    cpu.book().load(cpu.book().save(registries), registries);
                    // The last order in the book is taken as the one startOrder just added.
                    WorkOrder order = cpu.book().orders().get(cpu.book().orders().size() - 1);
                    helper.assertTrue(order.oneOff() != null
                                    && order.oneOff().result().is(Items.CRAFTING_TABLE),
                            "the loaded order keeps its one-off pattern");
                    StorageTerminalBlockEntity terminal = menu.terminal();
                    // Success needs the crafting table in the output after the reload, within 160
                    // plus 1200 ticks of the 1400-tick timeout. The failure text carries the
                    // order's state and reason.
                    Waits.when(helper, () -> terminal.outputCount(Items.CRAFTING_TABLE) >= 1, 1200,
                            () -> "the crafting table should land after the reload, order "
                                    + order.state() + " " + order.reason(), helper::succeed);
                });
    }
}
