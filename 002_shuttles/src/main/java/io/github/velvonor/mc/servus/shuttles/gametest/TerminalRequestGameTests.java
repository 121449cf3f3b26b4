/*
 * Game tests that drive the storage terminal's request cycle end to end, checking results only
 * through the terminal menu, the terminal's output slots and request list, and the player's
 * inventory. Each test builds a small warehouse, either through MiniWarehouse or through
 * requestSetup, and opens a StorageTerminalMenu for a mock survival player. It issues requests,
 * cancels or pushes through that menu. Waits.when then holds each later check until an earlier
 * condition holds, by nesting callbacks, so assertions run in delivery order and the test calls
 * succeed only at the end of the chain. The menu's stock() snapshot and the terminal's own
 * requests() and output() are read side by side, so both views are checked against each other.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** Specifies the storage terminal's request flow, measured from the terminal menu, the output slots and
 * the player's inventory. */
public final class TerminalRequestGameTests {

    /**
     * Origin for the MiniWarehouse in the first test; the RQ_ positions below are the fixed layout
     * shared by every test that goes through requestSetup.
     */
    private static final BlockPos TR_ORIGIN = new BlockPos(3, 1, 3);
    private static final BlockPos RQ_CONTROLLER = new BlockPos(1, 1, 1);
    private static final BlockPos RQ_TERMINAL = new BlockPos(2, 1, 2);
    private static final BlockPos RQ_GARAGE = new BlockPos(3, 1, 2);
    private static final BlockPos RQ_RACK = new BlockPos(6, 1, 2);

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private TerminalRequestGameTests() {
    }

    /** The visible cycle: a request for 64 cobblestone is capped at the 50 in stock, which arrive as packets.
     * Shift-clicking the output collects them, and shift-clicking a stack of 20 from the inventory
     * stocks it again. */
    @ServusGameTest(timeoutTicks = 600)
    public static void terminalRequestsAndPushes(GameTestHelper helper) {
        // Stocks exactly 50 cobblestone, so any request above 50 exercises the cap.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, TR_ORIGIN)
                .withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 50));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The 10-tick delay lets the warehouse come online and index the rack before the menu
        // reads its stock.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = warehouse.terminal();
            // Builds the menu directly over the terminal and the player's inventory with container
            // id 1, without opening a screen.
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "warehouse should be online with one controller");
            helper.assertTrue(menu.stock().entries().size() == 1
                    && menu.stock().entries().get(0).count() == 50, "stock should list 50 cobblestone");

            // Asks for 64 while only 50 are stocked; the single row must show 50 requested and
            // none missing.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 64);
            List<RequestRow> asked = menu.stock().requests();
            helper.assertTrue(asked.size() == 1 && asked.get(0).requested() == 50
                            && asked.get(0).missing() == 0,
                    "a request above the stock is capped at the 50 there are, got " + asked);

            // Polls up to 300 ticks for the full 50 in the output and no open rows, then runs the
            // nested checks; the message supplier reports the counts seen.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.COBBLESTONE) == 50
                            && menu.stock().requests().isEmpty(),
                    300, () -> "50 cobblestone should arrive as packets and the request settle, had "
                            + terminal.outputCount(Items.COBBLESTONE)
                            + ", rows " + menu.stock().requests(), () -> {
                        // Delivered items stay in the terminal's output until the player takes
                        // them.
                        helper.assertTrue(player.getInventory().countItem(Items.COBBLESTONE) == 0,
                                "nothing goes into the inventory by itself");
                        // Menu index 0 is the first output slot, where the whole delivery of 50
                        // sits.
                        menu.quickMoveStack(player, 0);
                        helper.assertTrue(player.getInventory().countItem(Items.COBBLESTONE) == 50,
                                "shift click should collect the delivery");
                        helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 0,
                                "the output slot should be empty");

                        // Push a stack of 20 back from the inventory.
                        int slot = player.getInventory().findSlotMatchingItem(new ItemStack(Items.COBBLESTONE));
                        // Overwrites the collected 50 with exactly 20, so the push back has a
                        // known size.
                        player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 20));
                        // Maps an inventory index to a menu index: main slots 9 to 35 come first
                        // and the hotbar 0 to 8 after them. For example, inventory slot 0 becomes
                        // inventoryStart + 27 and slot 9 becomes inventoryStart + 0.
                        int menuIndex = menu.inventoryStart() + (slot < 9 ? 27 + slot : slot - 9);
                        menu.quickMoveStack(player, menuIndex);
                        helper.assertTrue(player.getInventory().countItem(Items.COBBLESTONE) == 0,
                                "inventory should be empty of cobblestone");
                        // The rack was emptied by the 50 delivered, so a count of 20 means the
                        // pushed stack arrived.
                        Waits.when(helper, () -> warehouse.rackCount(Items.COBBLESTONE) == 20, 240,
                                () -> "the rack should hold 20 cobblestone after the push, had "
                                        + warehouse.rackCount(Items.COBBLESTONE), () -> {
                                    // A request for nothing in stock says "out of stock".
                                    menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 5);
                                    // Bread was never stocked here, so the refusal comes back as
                                    // the "out_of_stock" message.
                                    helper.assertTrue(menu.stock().message().equals("out_of_stock"),
                                            "a request for nothing in stock is refused, got "
                                                    + menu.stock().message());
                                    // Reached only after both waits have passed.
                                    helper.succeed();
                                });
                    });
        });
    }

    /** The stock list only counts what a request can still take.
     * With 50 cobblestone stocked, a request for 20 drops the grid to 30; the single compass leaves the
     * grid once requested, and a second request for it is refused. */
    @ServusGameTest(timeoutTicks = 500)
    public static void requestLowersRequestableStock(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Fifty cobblestone gives a known baseline for the requestable count.
        StorageTerminalMenu menu = requestSetup(helper, player, 50);
        // A single compass is added to the same rack, which gives a stock that one request uses
        // up.
        WarehouseFixtures.stock(helper, RQ_RACK, new ItemStack(Items.COMPASS));
        ItemKey compass = ItemKey.of(new ItemStack(Items.COMPASS));
        // Requests are held until the compass shows up in the stock, or the test fails after 100
        // ticks.
        Waits.when(helper, () -> TerminalWiring.stockOf(menu, Items.COMPASS) == 1, 100,
                () -> "the compass should be indexed", () -> {
                    menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 20);
                    // 50 stocked minus 20 reserved leaves 30 shown as requestable.
                    helper.assertTrue(TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 30,
                            "the grid shows 30 requestable cobblestone, got "
                                    + TerminalWiring.stockOf(menu, Items.COBBLESTONE));
                    // An empty message means the request was accepted.
                    menu.request(compass, 1);
                    helper.assertTrue(menu.stock().message().isEmpty(), "the first compass request goes through");
                    // With its only unit reserved, the compass drops out of the entries instead of
                    // staying listed with zero.
                    helper.assertTrue(menu.stock().entries().stream().noneMatch(e -> e.stack().is(Items.COMPASS)),
                            "the reserved compass leaves the stock entries");
                    // Nothing requestable is left, so this second request must be refused.
                    menu.request(compass, 1);
                    helper.assertTrue(menu.stock().message().equals("out_of_stock"),
                            "a second request is refused, got " + menu.stock().message());
                    // The two rows are the cobblestone request and the first compass request; the
                    // refused one adds no row.
                    helper.assertTrue(menu.stock().requests().size() == 2, "only the first compass request is listed");
                    // The accepted compass request is delivered.
                    Waits.when(helper, () -> menu.terminal().outputCount(Items.COMPASS) == 1, 360,
                            () -> "the one compass should arrive", helper::succeed);
                });
    }

    /** Builds a warehouse with a controller, a garage with one shuttle and a rack stocked with the given
     * cobblestone, and opens the terminal menu for the player. */
    private static StorageTerminalMenu requestSetup(GameTestHelper helper, Player player, int cobblestone) {
        // Controller, rail row, terminal, garage and rack are placed in that order, before the
        // garage's block entity is looked up.
        WarehouseFixtures.controller(helper, RQ_CONTROLLER);
        WarehouseFixtures.railRow(helper, 2, 6, 1);
        TerminalWiring.place(helper, RQ_TERMINAL);
        WarehouseFixtures.garage(helper, RQ_GARAGE, Direction.SOUTH, 0);
        WarehouseFixtures.rack(helper, RQ_RACK, Direction.NORTH);
        ShuttleGarageBlockEntity garage = helper.getBlockEntity(RQ_GARAGE, ShuttleGarageBlockEntity.class);
        // The garage gets its one shuttle through its block entity after placement.
        garage.addShuttle();
        // Stock goes in last, once the rack exists.
        WarehouseFixtures.stock(helper, RQ_RACK, new ItemStack(Items.COBBLESTONE, cobblestone));
        // Returns a menu over the terminal at RQ_TERMINAL, with the same container id as the first
        // test.
        StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, RQ_TERMINAL);
        return new StorageTerminalMenu(1, player.getInventory(), terminal);
    }

    /** A request for 100 is split: the first stack fills the request's own slot, the rest waits for room,
     * and emptying the slot finishes it. */
    @ServusGameTest(timeoutTicks = 500)
    public static void requestSplitsAndDelivers(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Two hundred stocked covers the 100 requested, so the row never shows missing items.
        StorageTerminalMenu menu = requestSetup(helper, player, 200);
        StorageTerminalBlockEntity terminal = menu.terminal();
        helper.runAfterDelay(10, () -> {
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 100);
            // An empty message means the request was accepted.
            helper.assertTrue(menu.stock().message().isEmpty(), "the request should go through");
            // Six ticks in, the row is still open with nothing delivered.
            helper.runAfterDelay(6, () -> {
                List<RequestRow> rows = menu.stock().requests();
                helper.assertTrue(rows.size() == 1 && rows.get(0).requested() == 100
                                && rows.get(0).delivered() == 0,
                        "one open request for 100, got " + rows);
                // Both states are accepted because which one holds at this tick depends on timing.
                helper.assertTrue(rows.get(0).state().equals("PICKING")
                                || rows.get(0).state().equals("SENDING"),
                        "state should be picking or sending, was " + rows.get(0).state());
            });
            // The first stack fills the request's slot; the rest waits until it is emptied.
            Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 64
                            && menu.stock().requests().get(0).state().equals("WAITING_ROOM"),
                    460, () -> "a stack should fill the request's slot and the rest wait for room, had "
                            + terminal.outputCount(Items.COBBLESTONE)
                            + ", rows " + menu.stock().requests(), () -> {
                        // takeOutput returns how many it removed. Taking the 64 stack leaves an
                        // expected final count of 100 - 64 = 36.
                        int taken = TerminalWiring.takeOutput(terminal, Items.COBBLESTONE);
                        // Holds until the remainder is in the emptied slot and the request row is
                        // gone.
                        Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 100 - taken
                                        && menu.stock().requests().isEmpty(), 300,
                                () -> "the other 36 should land in the emptied slot, had "
                                        + terminal.outputCount(Items.COBBLESTONE)
                                        + ", rows " + menu.stock().requests(), helper::succeed);
                    });
        });
    }

    /** With every output slot full but a leftover stack of 32 cobblestone, the request tops that stack up
     * and the rest waits for room until the slot is emptied. */
    @ServusGameTest(timeoutTicks = 400)
    public static void outputFullShuttleWaits(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Exactly one stack is stocked, so the request can be met in full.
        StorageTerminalMenu menu = requestSetup(helper, player, 64);
        StorageTerminalBlockEntity terminal = menu.terminal();
        // Slot 0 keeps a leftover of 32 cobblestone, which still has room for 32 more.
        terminal.output().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 32));
        // Every slot after 0 gets a full stack of dirt, so slot 0 is the only place cobblestone
        // fits.
        for (int i = 1; i < terminal.output().getSlots(); i++) {
            terminal.output().setStackInSlot(i, new ItemStack(Items.DIRT, 64));
        }
        helper.runAfterDelay(10, () -> {
            // Accepted even though the output is nearly full, because the leftover cobblestone
            // slot can take it.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 64);
            helper.assertTrue(menu.stock().message().isEmpty(),
                    "the leftover cobblestone slot takes the request, was " + menu.stock().message());
            Waits.when(helper, () -> !menu.stock().requests().isEmpty()
                            && menu.stock().requests().get(0).state().equals("WAITING_ROOM"), 300,
                    () -> "the packets should be waiting for room, got " + menu.stock().requests(), () -> {
                        List<RequestRow> rows = menu.stock().requests();
                        // 32 top the leftover up to a full 64; the other 32 wait.
                        helper.assertTrue(rows.size() == 1 && rows.get(0).delivered() == 32,
                                "32 delivered into the leftover stack, got " + rows);
                        // 512 is 8 full dirt slots, so the count shows none of them was touched.
                        helper.assertTrue(terminal.outputCount(Items.DIRT) == 512,
                                "no cobblestone lands in the dirt slots");
                        // Emptying the request's own slot lets the rest land.
                        terminal.output().setStackInSlot(0, ItemStack.EMPTY);
                        // After slot 0 is cleared, the waiting 32 land there and the request
                        // closes.
                        Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 32
                                        && menu.stock().requests().isEmpty(), 300,
                                () -> "the waiting packets should land once a slot is free, had "
                                        + terminal.outputCount(Items.COBBLESTONE)
                                        + ", rows " + menu.stock().requests(), helper::succeed);
                    });
        });
    }

    /** Repeated clicks grow one request, which takes the first slot not holding other items. */
    @ServusGameTest(timeoutTicks = 500)
    public static void clicksGrowOneRequestInItsSlot(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Only 3 of the 50 cobblestone are asked for.
        StorageTerminalMenu menu = requestSetup(helper, player, 50);
        StorageTerminalBlockEntity terminal = menu.terminal();
        ItemKey cobblestone = ItemKey.of(new ItemStack(Items.COBBLESTONE));
        // Dirt in slot 0 makes that slot hold other items, so the request must pick another.
        terminal.output().setStackInSlot(0, new ItemStack(Items.DIRT, 5));
        helper.runAfterDelay(10, () -> {
            // Each click adds one to the same request.
            menu.request(cobblestone, 1);
            // A second click raises the same request to 2.
            menu.request(cobblestone, 1);
            // A third click raises it to 3; the check below expects one row.
            menu.request(cobblestone, 1);
            // Reads the terminal's request list directly for its requested and slot fields.
            helper.assertTrue(terminal.requests().size() == 1 && terminal.requests().get(0).requested == 3,
                    "three clicks make one request for 3, got " + menu.stock().requests());
            // The slot the request owns is taken from its row.
            int slot = terminal.requests().get(0).slot;
            // Slot 0 holds dirt, so the request takes slot 1.
            helper.assertTrue(slot == 1, "the request skips the slot holding dirt, got " + slot);
            // Passes once slot 1 holds exactly the 3 requested and the request has closed.
            Waits.when(helper, () -> terminal.output().getStackInSlot(1).is(Items.COBBLESTONE)
                            && terminal.output().getStackInSlot(1).getCount() == 3
                            && terminal.requests().isEmpty(), 400,
                    () -> "3 cobblestone should land in slot 1, slot holds "
                            + String.valueOf(terminal.output().getStackInSlot(1)), helper::succeed);
        });
    }

    /** With every slot but the request's own filled, a request for a new item is refused while the
     * existing request can still grow. */
    @ServusGameTest(timeoutTicks = 200)
    public static void fullOutputRowRefuses(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalMenu menu = requestSetup(helper, player, 50);
        StorageTerminalBlockEntity terminal = menu.terminal();
        // Bread gives a second item whose request needs a new slot.
        WarehouseFixtures.stock(helper, RQ_RACK, new ItemStack(Items.BREAD, 10));
        ItemKey cobblestone = ItemKey.of(new ItemStack(Items.COBBLESTONE));
        // Requests are held until the bread shows up in the stock.
        Waits.when(helper, () -> TerminalWiring.stockOf(menu, Items.BREAD) == 10, 100,
                () -> "the bread should be indexed", () -> {
                    // Opens the cobblestone request so that it takes an output slot.
                    menu.request(cobblestone, 1);
                    // This slot is the one left empty by the loop below.
                    int owned = terminal.requests().get(0).slot;
                    // Fill every slot but the one owned by the request.
                    for (int slot = 0; slot < terminal.output().getSlots(); slot++) {
                        // Only the request's own slot stays empty.
                        if (slot != owned) {
                            terminal.output().setStackInSlot(slot, new ItemStack(Items.DIRT, 64));
                        }
                    }
                    // No free slot is left for a new item, so the bread request is refused with
                    // "output_full".
                    menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 1);
                    helper.assertTrue(menu.stock().message().equals("output_full"),
                            "the bread request is refused, got " + menu.stock().message());
                    // The cobblestone request already owns a slot, so one more click is accepted
                    // and grows it to 2.
                    menu.request(cobblestone, 1);
                    helper.assertTrue(menu.stock().message().isEmpty()
                                    && terminal.requests().size() == 1
                                    && terminal.requests().get(0).requested == 2,
                            "the cobblestone request grows to 2, got " + menu.stock().message()
                                    + " " + menu.stock().requests());
                    // Succeeds right away; nothing has to be delivered.
                    helper.succeed();
                });
    }

    /** Cancelling keeps the items already delivered.
     * The delivered stack stays in the slot, which is offered again once emptied. */
    @ServusGameTest(timeoutTicks = 600)
    public static void cancelKeepsDeliveredItems(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Two hundred stocked lets a request for 100 run without shortage.
        StorageTerminalMenu menu = requestSetup(helper, player, 200);
        StorageTerminalBlockEntity terminal = menu.terminal();
        ItemKey bread = ItemKey.of(new ItemStack(Items.BREAD));
        helper.runAfterDelay(10, () -> {
            // A request larger than one stack, so it is still open when the first stack lands.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 100);
            // The owned slot is read right after the request, while it is the only row.
            int slot = terminal.requests().get(0).slot;
            // Waits up to 460 ticks for a full stack of 64 in the request's slot.
            Waits.when(helper, () -> terminal.output().getStackInSlot(slot).getCount() == 64, 460,
                    () -> "a stack should fill the request's slot, slot holds "
                            + String.valueOf(terminal.output().getStackInSlot(slot)), () -> {
                        // Cancels by the row's id while the rest of the request is still pending.
                        menu.cancel(terminal.requests().get(0).id);
                        helper.assertTrue(terminal.requests().isEmpty(), "the request ends");
                        // Cancelling does not take back what was already delivered.
                        helper.assertTrue(terminal.output().getStackInSlot(slot).getCount() == 64,
                                "the 64 delivered stay in the slot");
                        // A slot still full of cobblestone is not offered to a different item.
                        helper.assertTrue(terminal.freeSlot(bread) != slot,
                                "the full slot is not offered to bread");
                        // Clearing the slot makes it free again.
                        terminal.output().setStackInSlot(slot, ItemStack.EMPTY);
                        // Once empty, the same slot is offered to bread.
                        helper.assertTrue(terminal.freeSlot(bread) == slot,
                                "the emptied slot is free again, got " + terminal.freeSlot(bread));
                        helper.succeed();
                    });
        });
    }
}
