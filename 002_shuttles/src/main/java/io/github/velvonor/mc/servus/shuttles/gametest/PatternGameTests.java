/*
 * Game tests that build a small data line with setup (warehouse controller, access point, crafting
 * station, data ducts, an optional CPU cube, a Production Terminal and one or two Pattern
 * Storages) and check how Pattern Storages behave on it. Storages join the network only on later
 * ticks, so most tests put their checks inside a Waits.when callback gated on storagesOnLine; they
 * then read the network found at DUCT. The checks cover the storage block entity used directly,
 * its dropped item carrying the PATTERNS component, PatternLibrary capacity and entries, the
 * ProductionTerminalMenu save, edit and delete paths with their refusal strings, CPU order
 * planning and the production view's pattern rows. Each test calls helper.succeed only after all
 * of its assertions have passed.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlock;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionPayload;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Game tests for the Pattern Storage block on a data line, its item and
 * keeping, the capacity summed over storages, saving patterns in the
 * Production Terminal menu, and the pattern list of the production view.
 */
public final class PatternGameTests {

    /**
     * Only static test methods and helpers live here, so the class is never instantiated.
     */
    private PatternGameTests() {}

    /**
     * Positions are relative to the test structure; helper.setBlock and getBlockEntity take them
     * as they are, while world and network lookups go through helper.absolutePos first.
     */
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
    private static final BlockPos STATION = new BlockPos(4, 1, 2);
    private static final BlockPos CPU = new BlockPos(6, 1, 1);
    private static final BlockPos TERMINAL = new BlockPos(5, 3, 2);
    /** Pattern Storage positions on the data line. */
    private static final BlockPos STORAGE_A = new BlockPos(4, 3, 2);
    /**
     * Second storage, placed by setup only when twoStorages is true; the block-travel test also
     * uses it as a fresh spot to place the dropped item.
     */
    private static final BlockPos STORAGE_B = new BlockPos(3, 3, 3);
    /**
     * The duct where the network is looked up, both by line and by storagesOnLine.
     */
    private static final BlockPos DUCT = new BlockPos(5, 2, 2);
    /**
     * Key for a single stick, used as the requested item when orders are created through the CPU.
     */
    private static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    /**
     * Builds the shared layout; withCpu adds the CPU cube and twoStorages adds the second storage,
     * while STORAGE_A is always placed.
     */
    private static void setup(final GameTestHelper helper, final boolean withCpu, final boolean twoStorages) {
        MiniWarehouse.under(helper, CONTROLLER);
        TerminalWiring.place(helper, ACCESS);
        StationJobs.craftingStation(helper, STATION);
        // Lays every duct listed in CpuLine.DUCTS so all the blocks share one line.
        for (final BlockPos duct : CpuLine.DUCTS) {
            TerminalWiring.dataDuct(helper, duct);
        }
        if (withCpu) {
            CpuBuild.formCube(helper, CPU);
        }
        helper.setBlock(TERMINAL, ServusShuttlesBlocks.PRODUCTION_TERMINAL.get().defaultBlockState());
        storage(helper, STORAGE_A);
        if (twoStorages) {
            storage(helper, STORAGE_B);
        }
    }

    /**
     * Places a bare Pattern Storage; tests that use the block entity directly call this without
     * setup, so no network is built for them.
     */
    private static void storage(final GameTestHelper helper, final BlockPos at) {
        StationJobs.patternStorage(helper, at);
    }

    /**
     * Looks the network up at DUCT through DataLines; tests call it only after a wait has
     * confirmed that a network is found there.
     */
    private static DataNetwork line(final GameTestHelper helper) {
        return DataLines.at(helper, DUCT);
    }

    /** Whether exactly {@code count} Pattern Storages are joined to the line. */
    private static boolean storagesOnLine(final GameTestHelper helper, final int count) {
        // An empty Optional, meaning no network at the duct yet, gives false instead of failing,
        // so the wait keeps polling; the count must match exactly, so with two storages a check
        // for 1 stays false.
        return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(DUCT))
                .map(network -> PatternLibrary.storages(helper.getLevel(), network).size() == count)
                .orElse(false);
    }

    private static ProductionTerminalMenu menu(final GameTestHelper helper, final Player player) {
        // Builds a new menu straight on the terminal's block entity with container id 1, without
        // the player opening it in the world.
        final ProductionTerminalBlockEntity terminal =
                helper.getBlockEntity(TERMINAL, ProductionTerminalBlockEntity.class);
        return new ProductionTerminalMenu(1, player.getInventory(), terminal);
    }

    private static Player player(final GameTestHelper helper) {
        // A fresh mock survival player starts with an empty inventory, and the save and delete
        // tests check that it stays empty.
        return helper.makeMockPlayer(GameType.SURVIVAL);
    }

    /** The sticks recipe: a plank above a plank. */
    private static void sticksGrid(final ProductionTerminalMenu menu) {
        // In a 3x3 grid a slot three past another is directly below it, so ghosts at 1 and 4 put
        // one plank above another in the middle column.
        menu.setGhost(1, new ItemStack(Items.OAK_PLANKS));
        menu.setGhost(4, new ItemStack(Items.OAK_PLANKS));
    }

    /** A torch recipe on a cleared grid: coal above a stick. */
    private static void torchGrid(final ProductionTerminalMenu menu) {
        // All nine cells are cleared first; otherwise planks left by sticksGrid would stay in the
        // grid beside the coal and stick and give a different layout.
        for (int slot = 0; slot < 9; slot++) {
            menu.setGhost(slot, ItemStack.EMPTY);
        }
        menu.setGhost(1, new ItemStack(Items.COAL));
        menu.setGhost(4, new ItemStack(Items.STICK));
    }

    private static EncodedPattern sticksPattern() {
        // Returns the sticks pattern from StationJobs, the one the other tests store directly into
        // slots.
        return StationJobs.sticks();
    }

    /** The Pattern Storage joins the line and brings 9 slots into the network. */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternStorageJoinsLine(final GameTestHelper helper) {
        // No CPU and a single storage are enough to test joining.
        setup(helper, false, false);
        // The wait limit of 40 stays below the 60 given as the test timeout, so a storage that
        // never joins fails with this message rather than a bare timeout.
        Waits.when(helper, () -> storagesOnLine(helper, 1), 40, () -> "the Pattern Storage should join the line", () -> {
            // Matching by absolute position shows that the storage itself, not some other member,
            // carries the LINK role.
            helper.assertTrue(
                    line(helper).dataMembers(DataRole.LINK).stream()
                            .anyMatch(member -> member.pos().equals(helper.absolutePos(STORAGE_A))),
                    "it should be a link member");
            final PatternStorageBlockEntity storage =
                    helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
            // Comparing with slots() and with the literal 9 means that a change to slots() alone
            // still fails the test.
            helper.assertTrue(
                    storage.capacity() == PatternStorageBlockEntity.slots() && storage.capacity() == 9,
                    "9 slots from the data, got " + storage.capacity());
            helper.succeed();
        });
    }

    /** The storage with its patterns - and no item handler. */
    @ServusGameTest(timeoutTicks = 20)
    public static void patternStorageKeepsData(final GameTestHelper helper) {
        // No network is needed here, because the block entity is driven directly.
        storage(helper, STORAGE_A);
        final PatternStorageBlockEntity storage = helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
        helper.assertTrue(storage.firstFree() == 0 && storage.usedSlots().isEmpty(), "a new storage is empty");
        storage.set(0, sticksPattern());
        storage.set(2, StationJobs.planks());
        // With slots 0 and 2 used, firstFree is 1: it finds the lowest gap, not the place after
        // the highest used slot, and usedSlots lists the used slots in ascending order.
        helper.assertTrue(
                storage.usedSlots().equals(List.of(0, 2)) && storage.firstFree() == 1,
                "places 0 and 2 are used");
        // Clearing slot 0 makes it the first free place again, ahead of slot 1.
        storage.clear(0);
        helper.assertTrue(
                storage.pattern(0).isEmpty() && storage.firstFree() == 0, "place 0 is free again");
        // ItemView.of yields null for the capability queried from above, which is how the test
        // shows that the block exposes no item handler on that side.
        helper.assertTrue(
                ItemView.of(helper.getLevel()
                                .getCapability(
                                        Capabilities.Item.BLOCK,
                                        helper.absolutePos(STORAGE_A),
                                        Direction.UP))
                        == null,
                "no item handler");
        helper.succeed();
    }

    /** The patterns travel with the block as a component of the dropped item. */
    @ServusGameTest(timeoutTicks = 20)
    public static void patternStorageTravelsWithBlock(final GameTestHelper helper) {
        storage(helper, STORAGE_A);
        final PatternStorageBlockEntity storage = helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
        // Slots 0 and 3 are used so that the gap between them must survive the trip through the
        // item.
        storage.set(0, sticksPattern());
        storage.set(3, StationJobs.planks());
        final BlockPos at = helper.absolutePos(STORAGE_A);
        // The drops are computed with the block entity passed in, so its data can reach the item;
        // the entity argument is null and a diamond pickaxe is the tool.
        final List<ItemStack> drops = Block.getDrops(
                helper.getLevel().getBlockState(at), helper.getLevel(), at, storage, null, new ItemStack(Items.DIAMOND_PICKAXE));
        // Exactly one stack must drop, and it must be the Pattern Storage item.
        helper.assertTrue(
                drops.size() == 1 && drops.get(0).is(ServusShuttlesItems.PATTERN_STORAGE.get()),
                "one Pattern Storage item drops, got " + drops);
        final ItemStack item = drops.get(0);
        helper.assertTrue(
                item.has(ServusShuttlesComponents.PATTERNS.get()), "the item carries the patterns");
        // The original block is removed, and a new storage at STORAGE_B receives the item's
        // components the way a freshly placed block would.
        helper.setBlock(STORAGE_A, Blocks.AIR.defaultBlockState());
        storage(helper, STORAGE_B);
        final PatternStorageBlockEntity placed = helper.getBlockEntity(STORAGE_B, PatternStorageBlockEntity.class);
        placed.applyComponentsFromItemStack(item);
        // Both the slot numbers and the results must match, so the patterns keep their exact slots
        // and are not packed together.
        helper.assertTrue(
                placed.usedSlots().equals(List.of(0, 3))
                        && placed.pattern(0).map(p -> p.result().is(Items.STICK)).orElse(false)
                        && placed.pattern(3).map(p -> p.result().is(Items.OAK_PLANKS)).orElse(false),
                "the placed block holds sticks at 0 and planks at 3, got " + placed.usedSlots());
        // An empty storage drops the plain block, without the component.
        placed.clear(0);
        // With both slots cleared the storage holds no patterns, which is the case the following
        // drop check covers.
        placed.clear(3);
        final BlockPos other = helper.absolutePos(STORAGE_B);
        final List<ItemStack> plain = Block.getDrops(
                helper.getLevel().getBlockState(other), helper.getLevel(), other, placed, null, new ItemStack(Items.DIAMOND_PICKAXE));
        helper.assertTrue(
                plain.size() == 1 && !plain.get(0).has(ServusShuttlesComponents.PATTERNS.get()),
                "an empty storage drops a plain item");
        helper.succeed();
    }

    /** Capacity sums over all Pattern Storages of the line. */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternCapacityOverTwoBlocks(final GameTestHelper helper) {
        setup(helper, false, true);
        Waits.when(helper, () -> storagesOnLine(helper, 2), 40, () -> "both Pattern Storages should join", () -> {
            // With two storages of 9 slots each, the expected capacity is 2 * 9 = 18.
            final int capacity = PatternLibrary.capacity(helper.getLevel(), line(helper));
            helper.assertTrue(
                    capacity == 2 * PatternStorageBlockEntity.slots(), "capacity of two blocks, got " + capacity);
            helper.succeed();
        });
    }

    /**
     * A save writes into the first free slot of the lowest Pattern Storage
     * and takes nothing from the player's inventory.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternSaveWithoutItems(final GameTestHelper helper) {
        // Two storages are placed so that the choice of the lowest one can be checked; the player
        // is created before the wait so the same inventory is inspected afterwards.
        setup(helper, false, true);
        final Player player = player(helper);
        Waits.when(helper, () -> storagesOnLine(helper, 2), 40, () -> "the storages should join", () -> {
            final ProductionTerminalMenu menu = menu(helper, player);
            // openNew starts an empty editor before the ghost cells are filled.
            menu.openNew();
            sticksGrid(menu);
            // An empty string means success; any other value is a refusal key such as those
            // checked in patternSaveRefusals.
            final String result = menu.save();
            helper.assertTrue(result.isEmpty(), "the pattern should save, got " + result);
            // The save needs no blank item from the player, so the inventory stays empty.
            helper.assertTrue(player.getInventory().isEmpty(), "the inventory is untouched");
            // Entries are collected over the whole line, so exactly one entry shows that the save
            // wrote to only one storage.
            final List<PatternLibrary.Entry> entries = PatternLibrary.entries(helper.getLevel(), line(helper));
            helper.assertTrue(
                    entries.size() == 1
                            && entries.get(0).pattern().result().is(Items.STICK)
                            && entries.get(0).slot() == 0,
                    "one sticks pattern in slot 0, got " + entries);
            // The lowest storage is the one with the smaller BlockPos long.
            final BlockPos first = helper.absolutePos(STORAGE_A).asLong()
                            < helper.absolutePos(STORAGE_B).asLong()
                    ? helper.absolutePos(STORAGE_A)
                    : helper.absolutePos(STORAGE_B);
            helper.assertTrue(entries.get(0).storage().equals(first), "it goes to the lowest Pattern Storage");
            // A successful save closes the editor, so a further save needs openNew or openExisting
            // first.
            helper.assertTrue(!menu.isEditing(), "the editor closes after saving");
            helper.succeed();
        });
    }

    /** The refusals of saving; the editor stays open on a refusal. */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternSaveRefusals(final GameTestHelper helper) {
        setup(helper, false, false);
        final Player player = player(helper);
        Waits.when(helper, () -> storagesOnLine(helper, 1), 40, () -> "the storage should join", () -> {
            final ProductionTerminalMenu menu = menu(helper, player);
            menu.openNew();
            // The empty grid is checked first, before any recipe lookup could run.
            helper.assertTrue(menu.save().equals("empty"), "an empty grid is refused");
            // A lone cobblestone matches no recipe.
            menu.setGhost(0, new ItemStack(Items.COBBLESTONE));
            helper.assertTrue(menu.save().equals("no_match"), "a lone cobblestone matches nothing");
            // Clearing the cobblestone cell leaves only the two planks that sticksGrid adds.
            menu.setGhost(0, ItemStack.EMPTY);
            sticksGrid(menu);
            // This first save puts the sticks pattern in slot 0 and closes the editor, which is
            // why openNew is called again below.
            helper.assertTrue(
                    menu.save().isEmpty(), "an empty inventory saves");
            // The same pattern again.
            menu.openNew();
            sticksGrid(menu);
            // The same layout is refused because an equal pattern is already stored on the line.
            helper.assertTrue(menu.save().equals("duplicate"), "the same pattern again is a duplicate");
            // Fill the line; the full refusal needs a different pattern.
            final PatternStorageBlockEntity storage =
                    helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
            // The loop starts at 1 because slot 0 already holds the saved pattern; with a capacity
            // of 9 it fills slots 1 to 8, so all 9 are used. Writing through set bypasses the
            // menu's duplicate check.
            for (int slot = 1; slot < storage.capacity(); slot++) {
                storage.set(slot, sticksPattern());
            }
            // torchGrid also clears the sticks cells that are still in the open editor after the
            // duplicate refusal.
            torchGrid(menu);
            helper.assertTrue(menu.save().equals("full"), "a full line is refused");
            // A refusal leaves the editor open, unlike the successful saves above.
            helper.assertTrue(menu.isEditing(), "the editor stays open on a refusal");
            helper.succeed();
        });
    }

    /** No Pattern Storage on the line - the save is refused. */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternSaveNoStorage(final GameTestHelper helper) {
        setup(helper, false, false);
        final Player player = player(helper);
        Waits.when(helper, () -> storagesOnLine(helper, 1), 40, () -> "the storage should join", () -> {
            // The storage is removed after it has joined, while the ducts stay, so the line exists
            // but holds no storage.
            helper.setBlock(STORAGE_A, Blocks.AIR.defaultBlockState());
            // This nested wait succeeds only when a network is still found at DUCT and it lists
            // zero storages.
            Waits.when(helper, () -> storagesOnLine(helper, 0), 20, () -> "the storage should leave", () -> {
                final ProductionTerminalMenu menu = menu(helper, player);
                menu.openNew();
                sticksGrid(menu);
                // A line without any Pattern Storage gives the no_storage key.
                helper.assertTrue(menu.save().equals("no_storage"), "no Pattern Storage is refused");
                helper.succeed();
            });
        });
    }

    /** Editing overwrites on save (same slot!), delete empties the slot - the player is never given anything. */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternEditAndDelete(final GameTestHelper helper) {
        setup(helper, false, false);
        final Player player = player(helper);
        Waits.when(helper, () -> storagesOnLine(helper, 1), 40, () -> "the storage should join", () -> {
            final PatternStorageBlockEntity storage =
                    helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
            // The pattern is written straight into slot 0 so that the menu can open an existing
            // entry.
            storage.set(0, sticksPattern());
            final ProductionTerminalMenu menu = menu(helper, player);
            // Opening shows the stored layout in the grid.
            helper.assertTrue(
                    menu.openExisting(helper.absolutePos(STORAGE_A), 0), "the pattern should open");
            helper.assertTrue(
                    menu.gridCells().get(1).is(Items.OAK_PLANKS)
                            && menu.gridCells().get(4).is(Items.OAK_PLANKS),
                    "the grid shows the sticks layout");
            // torchGrid clears the loaded sticks layout before writing the torch layout.
            torchGrid(menu);
            final String result = menu.save();
            // The torch pattern differs from the stored sticks pattern, so no duplicate refusal
            // comes up.
            helper.assertTrue(result.isEmpty(), "editing saves, got " + result);
            // Slot 1 was free, so a torch result in slot 0 shows that an edit overwrites its own
            // slot instead of taking the first free one.
            helper.assertTrue(
                    storage.pattern(0).map(p -> p.result().is(Items.TORCH)).orElse(false),
                    "slot 0 now makes torches");
            // Delete.
            helper.assertTrue(menu.openExisting(helper.absolutePos(STORAGE_A), 0), "the torch pattern should open");
            // delete returns true when the slot is emptied.
            helper.assertTrue(menu.delete(), "delete should go through");
            helper.assertTrue(storage.pattern(0).isEmpty(), "the slot is empty");
            // Deleting hands nothing back, so the mock player's inventory is still empty.
            helper.assertTrue(player.getInventory().isEmpty(), "the player gets nothing");
            helper.succeed();
        });
    }

    /** With a CPU on the line, an order for the pattern's result is planned on the station. */
    @ServusGameTest(timeoutTicks = 80)
    public static void patternCpuPlansWithStation(final GameTestHelper helper) {
        // This is the only test that builds the CPU cube, and it uses a single storage.
        setup(helper, true, false);
        Waits.when(
                helper,
                () -> storagesOnLine(helper, 1) && CpuOrders.cpus(helper.getLevel(), line(helper)).size() == 1,
                60,
                () -> "storage and CPU should join",
                () -> {
                    final PatternStorageBlockEntity storage =
                            helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
                    // The pattern is stored before ordering, so the planner has a recipe for
                    // sticks.
                    storage.set(0, sticksPattern());
                    // The order asks for 8 sticks on the line.
                    final CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
                    // On failure the refusal key is shown in the message.
                    helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());
                    final List<OrderStep> steps = placed.created().order().steps();
                    // A single step whose producer is the station's absolute position means the
                    // order is planned on that crafting station.
                    helper.assertTrue(
                            steps.size() == 1
                                    && steps.get(0).producer().equals(helper.absolutePos(STATION)),
                            "one step on the station, got " + steps);
                    // Cancel the order and remove the station; without a producer
                    // the pattern makes nothing orderable.
                    final CpuBlockEntity cpu =
                            CpuBlock.master(helper.getLevel(), helper.absolutePos(CPU));
                    cpu.book().cancel(placed.created().order().id());
                    // Replacing the station with stone takes it off the line.
                    helper.setBlock(STATION, Blocks.STONE.defaultBlockState());
                    Waits.when(
                            helper,
                            () -> line(helper).dataMembers(DataRole.PRODUCER).isEmpty(),
                            20,
                            () -> "the station should leave the line",
                            () -> {
                                // The pattern is still stored, yet the same request is now refused
                                // with no_producer.
                                final CpuOrders.Placed none =
                                        CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
                                helper.assertTrue(
                                        !none.made() && none.refusal().equals("no_producer"),
                                        "without a station the pattern makes nothing orderable, got " + none.refusal());
                                helper.succeed();
                            });
                });
    }

    /** The Production Terminal view lists the patterns of the line with grid and result. */
    @ServusGameTest(timeoutTicks = 60)
    public static void patternViewListsPatterns(final GameTestHelper helper) {
        setup(helper, false, false);
        Waits.when(helper, () -> storagesOnLine(helper, 1), 40, () -> "the storage should join", () -> {
            final PatternStorageBlockEntity storage =
                    helper.getBlockEntity(STORAGE_A, PatternStorageBlockEntity.class);
            // Slot 2 is used so the row must report the real slot number, not a position in the
            // list.
            storage.set(2, sticksPattern());
            // The view is built from the world at the terminal's absolute position.
            final ProductionPayload view = ProductionView.of(helper.getLevel(), helper.absolutePos(TERMINAL));
            // One stored pattern over a single 9-slot storage gives used 1 and total 9.
            helper.assertTrue(
                    view.patterns().used() == 1 && view.patterns().total() == storage.capacity(),
                    "1 of " + storage.capacity() + ", got "
                            + view.patterns().used() + " of " + view.patterns().total());
            // There is only one pattern, so it is the first row.
            final ProductionRows.PatternRow row = view.patterns().rows().get(0);
            // The sticks result has a count of 4, and the two planks from separate grid cells
            // appear as one input stack with a count of 2.
            helper.assertTrue(
                    row.storage().equals(helper.absolutePos(STORAGE_A))
                            && row.slot() == 2
                            && row.result().is(Items.STICK)
                            && row.result().getCount() == 4
                            && row.inputs().size() == 1
                            && row.inputs().get(0).is(Items.OAK_PLANKS)
                            && row.inputs().get(0).getCount() == 2,
                    "the sticks row with 2 planks, got " + row);
            helper.succeed();
        });
    }
}
