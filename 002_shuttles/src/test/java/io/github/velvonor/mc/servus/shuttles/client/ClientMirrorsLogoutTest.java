/*
 * Checks that disconnecting the client empties the three client mirrors of server state: the
 * terminal stock, the garage shuttle fleets and the lifts. The test connects to the loaded test
 * server and opens a terminal. It then feeds one sync payload per mirror through the registered
 * payload handlers and confirms each mirror holds data. Finally it disconnects and confirms each
 * mirror is empty again.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.shuttle.LiftSyncPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleSyncPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class ClientMirrorsLogoutTest {

    @Test
    void loggingOutDropsTheTerminalShuttleAndLiftMirrors() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.connect(ShuttlesWorld.LOADED.server(), new GameProfile(UUID.randomUUID(), "dev"));
        BlockPos terminal = new BlockPos(1, 64, 1);
        BlockPos garage = new BlockPos(5, 64, 5);
        BlockPos shaft = new BlockPos(9, 64, 9);
        // Opens the stock mirror on the same terminal position that the stock sync below names.
        ClientStock.open(terminal);
        // The server's syncs reach the client mirrors through their registered handlers.
        for (var payload : List.of(
                new StockSyncPayload(terminal, true, "", List.of(), List.of(), "", List.of(), List.of()),
                new ShuttleSyncPayload(garage, List.of()),
                new LiftSyncPayload(shaft, 70, 64f, 64, ShuttleView.Drive.STILL, false))) {
            PayloadRegistrar.deliver(payload, () -> null);
        }
        // Each mirror must hold data before logout, or the null checks after it would pass without
        // proving anything.
        assertTrue(ClientStock.loaded());
        assertNotNull(ClientShuttles.fleet(garage));
        assertNotNull(ClientLifts.lift(shaft));

        // Disconnect is the only step between the two groups of assertions, so it alone must clear
        // all three mirrors.
        minecraft.disconnect();

        assertFalse(ClientStock.loaded());
        assertNull(ClientShuttles.fleet(garage));
        assertNull(ClientLifts.lift(shaft));
    }
}
