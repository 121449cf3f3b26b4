/*
 * Tests that NetworkManager keeps one network per connected run of nodes and that the server
 * drives those networks. Counting records the events it is given and counts its ticks. Four nodes
 * joined along x form one network, removing the second splits it, and a posted event reaches
 * handle during server ticks. Stopping the server disposes the networks and drops the level's
 * manager.
 */
package io.github.velvonor.mc.servus.foundation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.graph.ConnectionRule;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.network.core.ServusNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class NetworkEventsTest {
    /** Counts its ticks and the events it handled. */
    static final class Counting extends ServusNetwork<String, String> {
        int ticks;
        final List<String> handled = new ArrayList<>();

        Counting(int id, NetworkSet<String, String, ?> owner) {
            super(id, owner);
        }

        @Override
        protected void handle(String event) {
            handled.add(event);
        }

        @Override
        protected void onTick() {
            ticks++;
        }
    }

    /**
     * ConnectionRule.always() lets any two adjacent nodes connect, and Counting::new is used to
     * build each network.
     */
    static final NetworkType<String, String, Counting> TYPE = NetworkTypes.register(new NetworkType<>(
            Identifier.fromNamespaceAndPath("servus_test", "counting"), ConnectionRule.always(), Counting::new));

    /**
     * The world is given a MinecraftServer so that tickServer and stopServer can drive the
     * networks.
     */
    private final MachineWorld world = new MachineWorld(new MinecraftServer());
    /**
     * Every join and leave below uses this one node, which always reports TYPE and the value
     * "node".
     */
    private final NetworkNode<String> node = new NetworkNode<>() {
        @Override
        public NetworkType<String, ?, ?> networkType() {
            return TYPE;
        }

        @Override
        public String networkNode() {
            return "node";
        }
    };

    @Test
    void networksJoinSplitTickWithTheLevelAndGoWithIt() {
        NetworkManager manager = NetworkManager.of(world.level);
        BlockPos a = new BlockPos(0, 64, 0);
        for (BlockPos pos : List.of(a, a.east(), a.east(2))) {
            manager.join(pos, node);
        }
        // The fourth adjacent node completes one network of size 4.
        Counting joined = (Counting) manager.join(a.east(3), node);
        assertEquals(4, joined.size());
        // Removing a.east() leaves a alone and a.east(2) with a.east(3), which makes two networks.
        manager.leave(a.east(), node);
        assertEquals(2, manager.set(TYPE).networks().size(), "a removed middle splits the run");

        Counting right = manager.set(TYPE).networks().stream().filter(n -> n.size() == 2).findFirst().orElseThrow();
        // The event is not handled at once: after two server ticks it has been handled once and
        // onTick has run twice.
        right.post("hello");
        world.level.getServer().tickServer();
        world.level.getServer().tickServer();
        assertEquals(List.of("hello"), right.handled);
        assertEquals(2, right.ticks);

        // Stopping the server disposes the network and removes the manager, so of() afterwards
        // returns a new one.
        world.level.getServer().stopServer();
        assertTrue(right.isDisposed());
        assertTrue(NetworkManager.existing(world.level).isEmpty());
        assertNotSame(manager, NetworkManager.of(world.level));
    }
}
