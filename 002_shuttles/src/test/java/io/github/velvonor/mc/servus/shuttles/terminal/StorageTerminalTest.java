/*
 * Checks a storage terminal inside a mini warehouse through its menu and the payloads a client
 * sends. The tests cover listing stock and syncing it to the player, requesting items with a
 * refusal for unstocked ones, setting and removing stock rules, and pushing carried items into
 * storage through the packing station. They also check that input waits with a refusal when no
 * packing station is present. Each test first ticks 20 times so the warehouse can index its stock,
 * then opens the menu through the open helper.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class StorageTerminalTest {
    /**
     * Every test builds the mini warehouse at this origin, so terminalPos and packingPos resolve
     * to the same places in each test.
     */
    private static final BlockPos ORIGIN = new BlockPos(4, 1, 4);

    /** The terminal as a player opens it, after the warehouse has indexed its stock. */
    private static StorageTerminalMenu open(ShuttlesWorld world, ShuttlesWorld.TestPlayer player, BlockPos terminal) {
        // Using the block must open the terminal menu on the client as well. The server-side menu
        // is then read from containerMenu.
        world.use(player, terminal);
        assertTrue(player.clientMenu() instanceof StorageTerminalMenu, "the client opens the terminal");
        return (StorageTerminalMenu) player.containerMenu;
    }

    /**
     * Adds up the counts of every entry for the item, so stock split across several entries is
     * counted in full.
     */
    private static long listed(StockSyncPayload stock, net.minecraft.world.item.Item item) {
        return stock.entries().stream().filter(entry -> entry.stack().is(item)).mapToLong(StockEntry::count).sum();
    }

    @Test
    void openedTerminalListsTheWarehouseStockAndSendsItToThePlayer() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, ORIGIN).withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 30), new ItemStack(Items.BREAD, 5));
        world.tick(20);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.terminalPos());
        // takeSent clears packets sent earlier, so the later check sees only what opening and the
        // full sync sent.
        PacketDistributor.takeSent();
        StorageTerminalMenu menu = open(world, player, warehouse.terminalPos());
        // What the server does once the menu is open: the whole content goes out to the player.
        menu.sendAllDataToRemote();

        StockSyncPayload stock = menu.stock();
        assertTrue(stock.online());
        assertEquals(30, listed(stock, Items.COBBLESTONE));
        assertEquals(5, listed(stock, Items.BREAD));
        // The player must receive a StockSyncPayload whose bread total is 5, which shows the
        // listed stock reached that player.
        assertTrue(PacketDistributor.takeSent().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof StockSyncPayload synced && listed(synced, Items.BREAD) == 5));
        // The terminal's ONLINE state shows that it is connected to the warehouse.
        assertTrue(world.level.getBlockState(warehouse.terminalPos())
                .getValue(io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks.ONLINE));
    }

    @Test
    void requestedItemsArriveInTheOutputSlotAndUnstockedOnesAreRefused() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, ORIGIN).withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 30));
        world.tick(20);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.terminalPos());
        StorageTerminalMenu menu = open(world, player, warehouse.terminalPos());

        // Ten of the 30 cobblestone are requested. The menu then shows one request row for 10 and
        // lists 20, because the requested amount is taken off the listing before any shuttle
        // moves.
        ShuttlesWorld.send(player, new RequestItemPayload(new ItemStack(Items.COBBLESTONE), 10));
        List<RequestRow> rows = menu.stock().requests();
        assertEquals(1, rows.size());
        assertEquals(10, rows.get(0).requested());
        assertEquals(20, listed(menu.stock(), Items.COBBLESTONE));
        // After 400 ticks the 10 cobblestone are in the terminal's output and the rack holds the
        // other 20.
        world.tick(400);
        assertEquals(10, warehouse.terminal().outputCount(Items.COBBLESTONE));
        assertEquals(20, warehouse.rackCount(Items.COBBLESTONE));

        // Bread was never stocked here, so the request is refused with out_of_stock.
        ShuttlesWorld.send(player, new RequestItemPayload(new ItemStack(Items.BREAD), 5));
        assertEquals("out_of_stock", menu.stock().message());
    }

    @Test
    void stockRulesAreSetListedAndRemovedFromTheTerminal() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, ORIGIN).withTerminal();
        world.tick(20);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.terminalPos());
        StorageTerminalMenu menu = open(world, player, warehouse.terminalPos());

        // The rule sets a minimum of 16 and a maximum of 64 torches. It shows in the menu's rule
        // rows and in the controller's rules under the torch's ItemKey.
        ShuttlesWorld.send(player, new SetStockRulePayload(new ItemStack(Items.TORCH), 16, 64));
        List<RuleRow> rules = menu.stock().rules();
        assertEquals(1, rules.size());
        assertTrue(rules.get(0).stack().is(Items.TORCH));
        assertEquals(16, rules.get(0).min());
        assertEquals(64, rules.get(0).max());
        assertTrue(warehouse.controller().rules().get(ItemKey.of(new ItemStack(Items.TORCH))) != null);

        // Sending a minimum of -1 removes the torch rule, so the rule list becomes empty.
        ShuttlesWorld.send(player, new SetStockRulePayload(new ItemStack(Items.TORCH), -1, 0));
        assertTrue(menu.stock().rules().isEmpty());
    }

    @Test
    void carriedItemsGoIntoStorageThroughThePackingStation() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, ORIGIN).withTerminal();
        world.tick(20);
        ShuttlesWorld.TestPlayer player = world.player(warehouse.terminalPos());
        StorageTerminalMenu menu = open(world, player, warehouse.terminalPos());

        menu.setCarried(new ItemStack(Items.COBBLESTONE, 20));
        // PushCarriedPayload takes the whole carried stack at once, so the cursor is empty before
        // any ticks pass.
        ShuttlesWorld.send(player, new PushCarriedPayload());
        assertTrue(menu.getCarried().isEmpty());
        // The 20 cobblestone go through the terminal's input and the packing station into the
        // rack, and after 400 ticks the input is empty.
        world.tick(400);
        assertEquals(20, warehouse.rackCount(Items.COBBLESTONE));
        assertTrue(warehouse.terminal().input().isEmpty());
    }

    @Test
    void inputWaitsWithARefusalWhileNoPackingStationServesTheTerminal() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, ORIGIN).withTerminal();
        // The packing station is removed before the warehouse indexes, so no station serves the
        // terminal.
        world.level.removeBlock(warehouse.packingPos(), false);
        world.tick(20);
        StorageTerminalBlockEntity terminal = warehouse.terminal();

        // queueInput returns what it could not take, so an empty result means all 20 were queued.
        assertTrue(terminal.queueInput(new ItemStack(Items.COBBLESTONE, 20)).isEmpty());
        world.tick(40);
        assertEquals("input_no_packing_station", terminal.inputRefusal());
        // The refused input stays in input slot 0 with its full count of 20.
        assertEquals(20, terminal.input().getStackInSlot(0).getCount());
    }
}
