/*
 * Opens a storage terminal's screen on a small warehouse stocked with 8 birch planks, then asks
 * the mod's JEI transfer handler to move a crafting table recipe into it. When the last sync
 * offers the order grid, the handler reports no error, and its client packets, replayed on the
 * server, fill the plank cells. Without the order grid it reports an error and sends nothing. The
 * client singletons are set per test and reset afterwards.
 */
package io.github.velvonor.mc.servus.shuttles.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.client.ClientStock;
import io.github.velvonor.mc.servus.shuttles.client.StorageTerminalScreen;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.library.JeiRegistrations;
import mezz.jei.library.RecipeLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StorageTerminalTransferTest {
    /**
     * Minecraft.getInstance is shared by every test, which is why leave() resets its screen and
     * level.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    private final ShuttlesWorld world = new ShuttlesWorld();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own world, warehouse
     * and player.
     */
    private final MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 2)).withTerminal()
            .stock(new ItemStack(Items.BIRCH_PLANKS, 8));
    private final ShuttlesWorld.TestPlayer player = world.player(warehouse.terminalPos());

    /** The player opens the terminal's screen; the server's last sync says whether the order grid is offered. */
    private StorageTerminalMenu openScreen(boolean orderGrid) {
        world.tick(20);
        world.use(player, warehouse.terminalPos());
        StorageTerminalMenu menu = (StorageTerminalMenu) player.clientMenu();
        // The screen is built against a client level, so one is set before setScreen.
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.setScreen(new StorageTerminalScreen(menu, player.getInventory(), Component.literal("Terminal")));
        ClientStock.update(new StockSyncPayload(warehouse.terminalPos(), true, "", List.of(), List.of(), "",
                List.of(), List.of(), List.of(), "", -1, false, orderGrid));
        // Cleared so the tests see only the packets the transfer itself sends.
        ClientPacketDistributor.sent().clear();
        return menu;
    }

    /** JEI's crafting layout of the crafting table: four plank cells of a 3x3 grid, each taking any planks. */
    private static RecipeLayout craftingTable() {
        RecipeLayout layout = new RecipeLayout();
        for (int cell = 0; cell < 9; cell++) {
            var slot = layout.addSlot(RecipeIngredientRole.INPUT, cell % 3 * 18, cell / 3 * 18);
            // The column is cell % 3 and the row is cell / 3, so cells 0, 1, 3 and 4 get planks.
            // Cell 4, at column 1 and row 1, sits at (18, 18) and takes planks, while cell 2, at
            // column 2, stays empty.
            if (cell % 3 < 2 && cell / 3 < 2) {
                slot.addItemStacks(List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.BIRCH_PLANKS)));
            }
        }
        layout.addSlot(RecipeIngredientRole.OUTPUT, 94, 18).addItemStack(new ItemStack(Items.CRAFTING_TABLE));
        return layout;
    }

    @SuppressWarnings("unchecked")
    private static IRecipeTransferHandler<StorageTerminalMenu, Object> handler() {
        // orElseThrow fails the test if the plugin registers no handler whose container class is
        // StorageTerminalMenu.
        return (IRecipeTransferHandler<StorageTerminalMenu, Object>) JeiRegistrations.of(new ServusShuttlesJeiPlugin())
                .transferHandlers.stream().map(JeiRegistrations.TransferHandler::handler)
                .filter(handler -> handler.getContainerClass() == StorageTerminalMenu.class).findFirst().orElseThrow();
    }

    @AfterEach
    void leave() {
        minecraft.setScreen(null);
        ClientStock.forgetAll();
        minecraft.level = null;
    }

    @Test
    void transferFillsTheOrderGridWithTheMostStockedPlanks() {
        StorageTerminalMenu menu = openScreen(true);
        // JEI reports an accepted transfer as a null error; the flags ask for a real transfer
        // rather than a check, and not the maximum count.
        assertNull(handler().transferRecipe(menu, null, craftingTable(), player, false, true));
        // The open screen shows the order grid and the fill goes to the server, as the client sends them.
        List.copyOf(ClientPacketDistributor.sent()).forEach(payload -> ShuttlesWorld.send(player, payload));

        // The grid is read from the server-side menu, so the check covers what reached the server
        // rather than the client copy.
        StorageTerminalMenu server = (StorageTerminalMenu) player.containerMenu;
        Item birch = Items.BIRCH_PLANKS;
        // Birch fills the four plank cells, since the warehouse holds birch planks and no oak.
        assertEquals(List.of(birch, birch, Items.AIR, birch, birch, Items.AIR, Items.AIR, Items.AIR, Items.AIR),
                server.gridCells().stream().map(ItemStack::getItem).toList());
    }

    @Test
    void withoutOrderGridTheTransferIsRefusedAndNothingSent() {
        StorageTerminalMenu menu = openScreen(false);
        // A non-null result is the refusal, and the sent list stays empty.
        assertNotNull(handler().transferRecipe(menu, null, craftingTable(), player, false, true));
        assertEquals(List.of(), ClientPacketDistributor.sent());
    }
}
