/*
 * Connects two players to one server at the same spot, with only the analyst holding the data
 * potato. It then moves 64 cobblestone along two data ducts and collects the packets the server
 * sent. Every packet must go to the analyst. Delivering them to the client must give both busy
 * ducts a positive load in ClientDuctLoads, while the chest beside them reads 0.
 */
package io.github.velvonor.mc.servus.foundation.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class DuctLoadSyncTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    /**
     * The world gets its own server, so the test can stop it at the end.
     */
    private final LogisticsWorld world = new LogisticsWorld(new MinecraftServer());

    @Test
    void playersHoldingThePotatoSeeTheLoadOfBusyDuctsNearby() {
        MinecraftServer server = world.level.getServer();
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayer other = minecraft.connect(server, new GameProfile(UUID.randomUUID(), "other"));
        ServerPlayer analyst = minecraft.connect(server, new GameProfile(UUID.randomUUID(), "analyst"));
        // Both players stand 20 blocks from the ducts, so only the held item can tell them apart.
        analyst.setPos(0, 64, 20);
        other.setPos(0, 64, 20);
        analyst.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ServusFoundationItems.DATA_POTATO.get()));
        world.chest(A.north()).setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        world.chest(A.east().north());
        world.duct(A, Line.DATA);
        world.duct(A.east(), Line.DATA);
        // Drains the packets queued while connecting and placing, so the list taken later holds
        // only those that follow.
        PacketDistributor.takeSent();
        for (int tick = 0; tick < 8; tick++) server.tickServer();
        DataPackets.move(world.level, A.north(), A.east().north(), new ItemStack(Items.COBBLESTONE), 64);
        server.tickServer();
        server.tickServer();

        List<PacketDistributor.Sent> sent = PacketDistributor.takeSent();
        // Each payload is handled as if the analyst's client had received it, which fills
        // ClientDuctLoads.
        sent.forEach(each -> PayloadRegistrar.deliver(each.payload(), () -> analyst));
        minecraft.disconnect();
        server.stopServer(); // frees the overworld's networks for the next test there

        assertEquals(List.of(analyst), sent.stream().map(PacketDistributor.Sent::player).toList());
        assertTrue(ClientDuctLoads.level(A) > 0 && ClientDuctLoads.level(A.east()) > 0);
        // A.north() is the chest, not a duct, so it has no load.
        assertEquals(0, ClientDuctLoads.level(A.north()));
    }
}
