/*
 * Checks the Storage Terminal's slot rows through an opened menu and a small warehouse. setup
 * builds the warehouse with either one or every rack slot holding planks, opens a terminal menu
 * for a mock survival player after a short delay, checks the warehouse is online and then runs the
 * test body. Items placed in the Input row, pushed from the cursor, shift-clicked or delivered as
 * packets are expected to reach the rack later, so those tests poll the rack's cobblestone through
 * cobble() with Waits.when. Other tests check slot positions, ghost order cells, registry ids, the
 * pace at which the input drains and how the input waits while the Packing Station's To storage
 * buffer or the rack has no room.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.packet.PacketInlets;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * The Storage Terminal layout: the Input row takes player pushes, shift-clicks, and delivery
 * packets; the Output row receives requested items; order cells take ghost items instead of
 * storing them.
 */
public final class StorageTerminalRowsGameTests {
    /**
     * Position the mini warehouse is built from.
     */
    private static final BlockPos ORIGIN = new BlockPos(4, 1, 2);
    /**
     * Holds the Packing Station, which the last two tests fetch here. The terminal itself is
     * located from this position through TerminalWiring.
     */
    private static final BlockPos TERMINAL = new BlockPos(5, 1, 3);
    /**
     * The warehouse's rack, whose cobblestone cobble() counts.
     */
    private static final BlockPos RACK = new BlockPos(4, 1, 1);

    private StorageTerminalRowsGameTests() {}

    /** An opened terminal menu with its terminal and player. */
    private record Fixture(StorageTerminalMenu menu, StorageTerminalBlockEntity terminal, Player player) {}

    /**
     * Builds a minimal warehouse around an opened terminal menu and hands it over.
     *
     * @param room when true only the first rack slot is filled with planks, otherwise every slot is
     */
    private static void setup(GameTestHelper helper, boolean room, Consumer<Fixture> test) {
        // Builds the warehouse and adds a terminal, so the terminal and Packing Station are wired
        // before any menu opens.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).withTerminal();
        HeavyRackBlockEntity rack = warehouse.rack();
        // With room, only slot 0 holds planks and the rest stay free for stored items. Without
        // room, every slot is filled, so nothing more can be stored.
        int slots = room ? 1 : rack.items().getSlots();
        for (int slot = 0; slot < slots; slot++) {
            rack.items().setStackInSlot(slot, new ItemStack(Items.OAK_PLANKS, 64));
        }
        // A survival mock player, whose inventory backs the menu's player slots.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The test body runs only inside this delayed callback, after the online check has passed,
        // so its waits count ticks from there.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, TERMINAL);
            // Opens the menu directly on the terminal, with container id 1.
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            // Fails at once when the terminal does not see its warehouse, before any routing test
            // would time out.
            helper.assertTrue(menu.stock().online(), "warehouse should be online");
            test.accept(new Fixture(menu, terminal, player));
        });
    }

    /**
     * Looks up the rack on each call, so every poll sees its current cobblestone count.
     */
    private static int cobble(GameTestHelper helper) {
        return WarehouseFixtures.count(
                helper.getBlockEntity(RACK, HeavyRackBlockEntity.class), Items.COBBLESTONE);
    }

    /** A stack put into the input row ends up in the rack. */
    @ServusGameTest(timeoutTicks = 400)
    public static void inputStores(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            fixture.terminal().input().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 20));
            // Waits for both conditions, so the stack has to leave the input and arrive in the
            // rack, not just appear in one of them.
            Waits.when(
                    helper,
                    () -> cobble(helper) == 20
                            && fixture.terminal().input().getStackInSlot(0).isEmpty(),
                    350,
                    () -> "the cobblestone should be stored, rack holds " + cobble(helper),
                    helper::succeed);
        });
    }

    /** Without a Packing Station nobody routes: the stack waits in the input, and says so. */
    @ServusGameTest(timeoutTicks = 100)
    public static void inputWaitsWithoutPackingStation(GameTestHelper helper) {
        // A terminal placed apart from the warehouse, so no Packing Station is wired to it.
        BlockPos lone = new BlockPos(9, 1, 9);
        helper.setBlock(
                lone,
                ServusShuttlesBlocks.STORAGE_TERMINAL
                        .get()
                        .defaultBlockState()
                        .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        helper.runAfterDelay(5, () -> {
            StorageTerminalBlockEntity terminal =
                    helper.getBlockEntity(lone, StorageTerminalBlockEntity.class);
            terminal.input().setStackInSlot(0, new ItemStack(Items.BREAD, 5));
            // After 30 more ticks the bread must still be in the input, all 5 of it, and the
            // terminal must report the refusal key input_no_packing_station.
            helper.runAfterDelay(30, () -> {
                ItemStack left = terminal.input().getStackInSlot(0);
                helper.assertTrue(
                        left.is(Items.BREAD) && left.getCount() == 5,
                        "the bread should stay in the input, got " + left);
                helper.assertTrue(
                        "input_no_packing_station".equals(terminal.inputRefusal()),
                        "the input should wait for a Packing Station, got " + terminal.inputRefusal());
                helper.succeed();
            });
        });
    }

    /** Pushing the carried stack into the grid sends it through the input to the rack. */
    @ServusGameTest(timeoutTicks = 400)
    public static void gridPushGoesThroughInput(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            fixture.menu().setCarried(new ItemStack(Items.COBBLESTONE, 20));
            // Checked right away: the cursor empties in the same tick, while storing in the rack
            // happens later.
            fixture.menu().pushCarried();
            helper.assertTrue(
                    fixture.menu().getCarried().isEmpty(), "the carried stack should go into the input");
            Waits.when(
                    helper, () -> cobble(helper) == 20, 350,
                    () -> "the cobblestone should end in the rack, rack holds " + cobble(helper),
                    helper::succeed);
        });
    }

    /** Shift-clicking inventory items sends them through the input to the rack. */
    @ServusGameTest(timeoutTicks = 300)
    public static void shiftClickToInput(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            fixture.player().getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 20));
            // Inventory index 0 is the first hotbar slot, and the menu lists its slots after the
            // 27 main inventory slots, hence the +27.
            fixture.menu()
                    .quickMoveStack(fixture.player(), fixture.menu().inventoryStart() + 27); // first hotbar slot
            helper.assertTrue(
                    fixture.player().getInventory().getItem(0).isEmpty(), "the inventory slot should be empty");
            Waits.when(
                    helper, () -> cobble(helper) == 20, 240,
                    () -> "the cobblestone should end in the rack, rack holds " + cobble(helper),
                    helper::succeed);
        });
    }

    /** Unrequested packets enter through the input; requested items land in the output. */
    @ServusGameTest(timeoutTicks = 300)
    public static void packetRouting(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            // PacketInlets needs a world position, so the terminal's test-relative position is
            // made absolute.
            BlockPos pos = helper.absolutePos(TerminalWiring.terminalPos(TERMINAL));
            ItemView handler = PacketInlets.handler(helper.getLevel(), pos, Direction.UP);
            helper.assertTrue(handler != null, "the terminal should take packets through its inlet");
            // Cobblestone matches no request, so it is expected to go through the input and reach
            // the rack only later.
            ItemStack rest = handler.insertItemStacked(new ItemStack(Items.COBBLESTONE, 10), false);
            helper.assertTrue(rest.isEmpty(), "the cobblestone should be taken, left " + rest);
            // The request has to exist before the sticks arrive. This test expects requested items
            // to go to the output in the same tick, as the check right after the insert shows.
            fixture.terminal().newRequest(helper.getLevel(), ItemKey.of(new ItemStack(Items.STICK)), 4);
            ItemStack sticks = handler.insertItemStacked(new ItemStack(Items.STICK, 4), false);
            helper.assertTrue(sticks.isEmpty(), "the sticks should be taken, left " + sticks);
            int inOutput = fixture.terminal().outputCount(Items.STICK);
            helper.assertTrue(inOutput == 4, "the requested sticks should land in the output, got " + inOutput);
            Waits.when(
                    helper, () -> cobble(helper) == 10, 240,
                    () -> "the cobblestone should go through the input into the rack, rack holds "
                            + cobble(helper),
                    helper::succeed);
        });
    }

    /** The Output row has nine slots in its own row and refuses placement. */
    @ServusGameTest(timeoutTicks = 60)
    public static void outputRowDelivers(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            StorageTerminalMenu menu = fixture.menu();
            // The first outputSlots() menu slots are the Output row, and input slots begin at
            // inputStart().
            helper.assertTrue(menu.outputSlots() == 9, "nine output slots, got " + menu.outputSlots());
            // The output and input slots each sit in their own row.
            for (int i = 0; i < menu.outputSlots(); i++) {
                helper.assertTrue(
                        menu.getSlot(i).y == TerminalLayout.Storage.OUTPUT.y(),
                        "output slot " + i + " should sit in the output row");
                helper.assertTrue(
                        menu.getSlot(menu.inputStart() + i).y == TerminalLayout.Storage.INPUT.y(),
                        "input slot " + i + " should sit in the input row");
            }
            // Slot 0 is the first output slot, so placement there must be refused.
            helper.assertTrue(
                    !menu.getSlot(0).mayPlace(new ItemStack(Items.COBBLESTONE)),
                    "the player cannot place into the output");
            helper.succeed();
        });
    }

    /** Order cells are ghosts: a click with a stack sets a one-item ghost, an empty click clears, nothing stores. */
    @ServusGameTest(timeoutTicks = 60)
    public static void orderCellsAreGhosts(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            StorageTerminalMenu menu = fixture.menu();
            // Closing the order grid must deactivate its cells, and opening it must make them
            // active again.
            menu.setOrderOpen(false);
            helper.assertTrue(!menu.getSlot(menu.gridStart()).isActive(), "closed order grid cells are inactive");
            menu.setOrderOpen(true);
            helper.assertTrue(menu.getSlot(menu.gridStart()).isActive(), "open order grid cells are active");
            menu.setCarried(new ItemStack(Items.OAK_PLANKS, 10));
            // Clicking with 10 planks carried sets a ghost of 1 plank and keeps all 10 on the
            // cursor.
            menu.clicked(menu.gridStart() + 1, 0, ContainerInput.PICKUP, fixture.player());
            // A click elsewhere must not disturb the ghost just set.
            menu.clicked(menu.gridStart() + 4, 0, ContainerInput.PICKUP, fixture.player());
            helper.assertTrue(
                    menu.gridCells().get(1).is(Items.OAK_PLANKS) && menu.gridCells().get(1).getCount() == 1,
                    "a click sets one ghost plank, got " + menu.gridCells().get(1));
            helper.assertTrue(
                    menu.getCarried().getCount() == 10, "the cursor keeps its planks, has " + menu.getCarried());
            menu.setCarried(ItemStack.EMPTY);
            // The earlier click on cell 4 happened with planks carried, so the cell holds a ghost
            // now. This empty click is what clears it.
            menu.clicked(menu.gridStart() + 4, 0, ContainerInput.PICKUP, fixture.player());
            helper.assertTrue(menu.gridCells().get(4).isEmpty(), "an empty click clears the cell");
            // Shift-clicking a ghost cell must return an empty stack, since the cell stores
            // nothing.
            helper.assertTrue(
                    menu.quickMoveStack(fixture.player(), menu.gridStart() + 1).isEmpty(),
                    "a ghost cell hands nothing out");
            helper.succeed();
        });
    }

    /** The block and item are registered as storage_terminal. */
    @ServusGameTest(timeoutTicks = 20)
    public static void storageTerminalId(GameTestHelper helper) {
        // Checks only the id path, not the namespace.
        helper.assertTrue(
                BuiltInRegistries.BLOCK.getKey(ServusShuttlesBlocks.STORAGE_TERMINAL.get()).getPath().equals("storage_terminal"),
                "block id should be storage_terminal");
        helper.assertTrue(
                BuiltInRegistries.ITEM.getKey(ServusShuttlesItems.STORAGE_TERMINAL.get()).getPath().equals("storage_terminal"),
                "item id should be storage_terminal");
        helper.succeed();
    }

    /** Total items over the input row. */
    private static int inputCount(StorageTerminalBlockEntity terminal) {
        // Sums the counts over all input slots, so the tests can follow items leaving the row
        // whatever slot they sit in.
        int total = 0;
        for (int slot = 0; slot < terminal.input().getSlots(); slot++) {
            total += terminal.input().getStackInSlot(slot).getCount();
        }
        return total;
    }

    /** The transports pace the input: a full stack leaves 8/s, not in one tick. */
    @ServusGameTest(timeoutTicks = 600)
    public static void inputDrainsGradually(GameTestHelper helper) {
        setup(helper, true, fixture -> {
            // Captured before the stack goes in, so took below covers the whole drain.
            long start = helper.getTick();
            fixture.terminal().input().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 64));
            // 40 ticks is 2 seconds at 20 ticks a second. At 8 items a second about 16 have left,
            // leaving 48 of 64, and the bounds allow some slack around that.
            helper.runAfterDelay(40, () -> { // two seconds in at 8/s
                int left = inputCount(fixture.terminal());
                helper.assertTrue(
                        left >= 39 && left <= 54,
                        "about 16 to 24 cobblestone should have left after 2 seconds, " + left + " left");
            });
            Waits.when(
                    helper,
                    () -> cobble(helper) == 64
                            && fixture.terminal().input().getStackInSlot(0).isEmpty(),
                    550,
                    () -> "all 64 cobblestone should be stored, rack holds " + cobble(helper),
                    () -> {
                        // 64 items at 8 a second take 8 seconds, or 160 ticks. The check only
                        // requires at least 120 ticks, which rules out a drain in one tick.
                        long took = helper.getTick() - start;
                        helper.assertTrue(
                                took >= 120,
                                "64 cobblestone at 8 per second take about 7 seconds, took " + took + " ticks");
                        helper.succeed();
                    });
        });
    }

    /** When "To storage" is full, the input keeps its items and sends more once there is room. */
    @ServusGameTest(timeoutTicks = 400)
    public static void fullToStorageKeepsInput(GameTestHelper helper) {
        // The rack is full, so this test expects nothing to drain out of To storage on its own.
        setup(helper, false, fixture -> {
            PackingStationBlockEntity point =
                    helper.getBlockEntity(TERMINAL, PackingStationBlockEntity.class);
            ItemSlots buffer = point.buffer();
            // Only 16 more cobblestone fit into "To storage".
            for (int slot = 0; slot < buffer.getSlots(); slot++) {
                // Every other buffer slot is filled with diamonds, so cobblestone can only merge
                // into slot 0, and 64 - 48 = 16 gives the room left.
                buffer.setStackInSlot(slot, slot == 0 ? new ItemStack(Items.COBBLESTONE, 48) : new ItemStack(Items.DIAMOND, 64));
            }
            for (int slot = 0; slot < fixture.terminal().input().getSlots(); slot++) {
                // Every input slot gets 16 cobblestone, so one slot's worth equals the room
                // available.
                fixture.terminal().input().setStackInSlot(slot, new ItemStack(Items.COBBLESTONE, 16));
            }
            // For example, a row of 9 slots would give 144 here, and 128 would have to remain
            // after the first 100 ticks.
            int handedIn = 16 * fixture.terminal().input().getSlots();
            helper.runAfterDelay(100, () -> {
                helper.assertTrue(
                        inputCount(fixture.terminal()) == handedIn - 16,
                        "only the 16 that fit should leave the Input row, "
                                + inputCount(fixture.terminal()) + " left");
                helper.assertTrue(buffer.getStackInSlot(0).getCount() == 64, "To storage should be full");
                // Emptying one diamond slot makes room for one more full stack of 64, so 16 + 64 =
                // 80 in all should have left.
                buffer.setStackInSlot(1, ItemStack.EMPTY); // room appears: another full stack fits
                Waits.when(
                        helper, () -> inputCount(fixture.terminal()) == handedIn - 80, 200,
                        () -> "64 more should leave once there is room, "
                                + inputCount(fixture.terminal()) + " left",
                        () -> helper.runAfterDelay(40, () -> { // the rest must keep waiting
                            helper.assertTrue(
                                    inputCount(fixture.terminal()) == handedIn - 80,
                                    "the rest keeps waiting in the Input row");
                            helper.succeed();
                        }));
            });
        });
    }

    /** A Packing Station whose "To storage" cannot take anything lights BLOCKED and says why. */
    @ServusGameTest(timeoutTicks = 200)
    public static void inputWithoutRoomShowsBlocked(GameTestHelper helper) {
        setup(helper, false, fixture -> {
            BlockPos pos = TERMINAL;
            PackingStationBlockEntity point =
                    helper.getBlockEntity(pos, PackingStationBlockEntity.class);
            // The rack is full and the input holds logs, so the Packing Station cannot pass them
            // on.
            fixture.terminal().input().setStackInSlot(0, new ItemStack(Items.OAK_LOG, 64));
            Waits.when(
                    helper,
                    () -> helper.getBlockState(pos).getValue(StorageNodeBlocks.ACTIVITY)
                            == StorageNodeBlocks.Activity.BLOCKED,
                    150,
                    () -> "the Packing Station shows the blocked lamp",
                    () -> {
                        // BLOCKED alone is not enough: the status must also raise an alert and
                        // give a non-empty reason line.
                        helper.assertTrue(
                                point.status().alert() && !point.status().line().getString().isEmpty(),
                                "its status line says why, was " + point.status().line().getString());
                        helper.succeed();
                    });
        });
    }
}
