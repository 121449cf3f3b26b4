/*
 * Tests that clicking the storage terminal's stock grid sends item requests only while the
 * terminal is online. Each test builds a bare client: a client level holding a terminal block, a
 * local player, a menu created from opening data that carries only the terminal position, and a
 * StorageTerminalScreen. It then syncs one cobblestone entry into the stock mirror. Clicks are
 * aimed at the first grid cell by rebuilding the screen's layout, and the packets the client
 * recorded as sent are checked. leave resets modifiers, screen, stock mirror, player and level on
 * the shared Minecraft instance after each test.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestItemPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StorageTerminalScreenTest {
    private static final BlockPos TERMINAL = new BlockPos(0, 64, 0);

    private final Minecraft minecraft = Minecraft.getInstance();

    /** The client opens the terminal at TERMINAL, as the server's opening data tells it, and gets the given view. */
    private void open(boolean online) {
        // Touches the loaded mod set before any mod block or menu type is used.
        ShuttlesWorld.LOADED.mods();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        level.setBlock(TERMINAL, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState(), Block.UPDATE_ALL);
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "dev"), GameType.SURVIVAL);
        minecraft.level = level;
        minecraft.player = player;
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        data.writeBlockPos(TERMINAL);
        // The menu reads the position back from the buffer, as it would from the server's opening
        // data; 3 is the window id.
        StorageTerminalMenu menu = ServusShuttlesMenus.STORAGE_TERMINAL.get().create(3, player.getInventory(), data);
        player.containerMenu = menu;
        minecraft.setScreen(new StorageTerminalScreen(menu, player.getInventory(), Component.literal("Terminal")));
        // The offline sync carries the no_controller status instead of an empty one; either way
        // the grid's first cell is 100 cobblestone.
        ClientStock.update(new StockSyncPayload(TERMINAL, online, online ? "" : "no_controller",
                List.of(new StockEntry(new ItemStack(Items.COBBLESTONE), 100)), List.of(), "", List.of(), List.of()));
        // Dropping what setup sent leaves each test with only the packets from its own clicks.
        ClientPacketDistributor.sent().clear();
    }

    /** Clicks the first cell of the stock grid. */
    private boolean clickFirstCell() {
        int height = minecraft.screen.height;
        // The click target is rebuilt from TerminalLayout, using the saved height setting and the
        // screen height to get the row count.
        TerminalLayout.Storage.Layout layout = TerminalLayout.Storage.layout(
                TerminalLayout.Storage.rowsFor(ClientTerminalSettings.get().height(), height));
        int left = (minecraft.screen.width - TerminalLayout.Storage.WIDTH) / 2;
        // The panel is centred vertically, then shifted by the layout's top offset.
        int top = (height - layout.height()) / 2 - layout.top();
        // Four pixels in from the grid's corner lands inside the first cell; button 0 is the left
        // button.
        return minecraft.screen.mouseClicked(new MouseButtonEvent(left + layout.grid().x() + 4,
                top + layout.grid().y() + 4, 0, 0), false);
    }

    @AfterEach
    void leave() {
        minecraft.setModifiers(false, false);
        minecraft.setScreen(null);
        // Forgetting all stock keeps this test's synced entries out of the next one.
        ClientStock.forgetAll();
        minecraft.player = null;
        minecraft.level = null;
    }

    @Test
    void clickOnAStockRowRequestsOneItemAndShiftClickAFullStack() {
        open(true);
        assertTrue(clickFirstCell());
        // With shift held, the second click asks for a full stack instead of one item.
        minecraft.setModifiers(true, false);
        assertTrue(clickFirstCell());

        List<RequestItemPayload> sent = ClientPacketDistributor.sent().stream()
                .map(RequestItemPayload.class::cast).toList();
        // A plain click asks for 1 and a shift click for 64, the cobblestone stack size, not the
        // 100 in stock.
        assertEquals(List.of(1, 64), sent.stream().map(RequestItemPayload::amount).toList());
        assertTrue(sent.stream().allMatch(payload -> payload.item().is(Items.COBBLESTONE)));
    }

    @Test
    void offlineTerminalSendsNoRequest() {
        open(false);
        clickFirstCell();
        // The click result is ignored here; the test only checks that nothing was sent.
        assertEquals(List.of(), ClientPacketDistributor.sent());
    }
}
