/*
 * Exercises the channel payloads sent from an open duct menu. Creating a channel binds it to the
 * side the menu was opened on and reaches the client lists. Deleting a channel is refused while
 * another loaded duct side still uses it. A newly joining client receives the channel list.
 * Payloads go through LogisticsWorld.send, and client-bound packets are applied with
 * LogisticsWorld.receive.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;
import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.team.Teams;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ChannelRequestsTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();
    private final LogisticsWorld.Tester player = world.player();

    /**
     * Puts a chest north of pos so that side has a neighbour and places an item duct there. It
     * then stands the player one block south of the duct and opens the menu for the duct's north
     * side, which the later payloads act on.
     */
    private UtilityDuctBlockEntity openDuct(BlockPos pos) {
        world.chest(pos.north());
        UtilityDuctBlockEntity duct = world.duct(pos, Line.ITEM);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5);
        player.openMenu(duct.menuProvider(Direction.NORTH));
        return duct;
    }

    /**
     * Searches the server's channel data for a channel of the player's team with exactly this
     * name, returning null when none matches.
     */
    private Channel teamChannel(String name) {
        return DuctChannelData.get(world.level.getServer()).list().forTeam(Teams.teamOf(player)).stream()
                .filter(channel -> channel.name().equals(name)).findFirst().orElse(null);
    }

    @Test
    void aChannelCreatedByPayloadIsBoundToTheOpenSideAndReachesTheClient() {
        // Only this test builds a server game listener for the player, and it is also the test
        // that reads the player's client-side channel state after receive.
        new ServerGamePacketListenerImpl(world.level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(player.getGameProfile(), false));
        UtilityDuctBlockEntity duct = openDuct(A);

        // The name is sent padded with spaces, yet the lookup uses "Ores", so creation trims it.
        // The 4 is the colour, as the assert on colour shows.
        LogisticsWorld.send(player, new CreateChannelPayload(Line.ITEM.ordinal(), " Ores ", 4, "minecraft:iron_ore"));
        LogisticsWorld.receive(player);

        Channel created = teamChannel("Ores");
        assertNotNull(created);
        assertEquals(4, created.colour());
        assertEquals(created.id(), duct.channel(Line.ITEM, Direction.NORTH));
        assertEquals("Ores", ClientChannels.list().get(created.id()).name());
        assertEquals(Set.of(created.id()), ClientCableChannels.get().onCable(Line.ITEM));
    }

    @Test
    void aChannelUsedOnAnotherLoadedSideCannotBeDeleted() {
        UtilityDuctBlockEntity duct = openDuct(A);
        LogisticsWorld.send(player, new CreateChannelPayload(Line.ITEM.ordinal(), "Coal", 2, ""));
        // Creating the channel bound it to the open north side, so its id is read back from there.
        int id = duct.channel(Line.ITEM, Direction.NORTH);
        world.chest(A.east(3).north());
        UtilityDuctBlockEntity other = world.duct(A.east(3), Line.ITEM);
        // A second duct three blocks east, not joined to the first, binds the same channel on its
        // own loaded side.
        other.setChannel(Line.ITEM, Direction.NORTH, id);
        world.tick(1);

        LogisticsWorld.send(player, new DeleteChannelPayload(Line.ITEM.ordinal(), id));
        assertNotNull(teamChannel("Coal"), "still used by the other duct");

        // Setting channel 0 clears the binding. Once only the open side uses the channel, the
        // delete goes through and that side also falls back to 0.
        other.setChannel(Line.ITEM, Direction.NORTH, 0);
        world.tick(1);
        LogisticsWorld.send(player, new DeleteChannelPayload(Line.ITEM.ordinal(), id));
        assertNull(teamChannel("Coal"), "only the open side used it");
        assertEquals(0, duct.channel(Line.ITEM, Direction.NORTH));
    }

    @Test
    void aJoiningPlayerIsSentTheChannelList() {
        openDuct(A);
        LogisticsWorld.send(player, new CreateChannelPayload(Line.ITEM.ordinal(), "Sand", 3, ""));
        int id = teamChannel("Sand").id();
        PacketDistributor.takeSent();

        Minecraft minecraft = Minecraft.getInstance();
        // A fresh client with a random profile joins, takes its packets and leaves. The list it
        // received on joining must still name the channel.
        LogisticsWorld.receive(minecraft.connect(world.level.getServer(), new GameProfile(UUID.randomUUID(), "joiner")));
        minecraft.disconnect();
        assertEquals("Sand", ClientChannels.list().get(id).name());
    }
}
