/*
 * Exercises DataPackets.move and send over three data ducts that join two chests. Each call
 * returns an optional Delivery, whose state or reason is read after ticks. The tests cover a round
 * trip that finishes, a held packet that settles back to its source when the middle duct is
 * removed, and one that settles back when its server stops.
 */
package io.github.velvonor.mc.servus.foundation.data.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import net.minecraft.world.Container;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DataPacketsTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void movedAndSentPacketsArriveAtTheOtherMember() {
        Container source = world.chest(A.north());
        Container target = world.chest(A.east(2).north());
        for (int x = 0; x < 3; x++) {
            // The ducts carry the fast data cable's tier, not the plain data line the other routes
            // use.
            world.duct(A.east(x)).addDataLine(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId());
        }
        source.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        world.tick(2);

        // move draws the 20 cobblestone from the source chest, while send carries 5 dirt from the
        // target's side back to A.north().
        Delivery moved = DataPackets.move(world.level, A.north(), A.east(2).north(), new ItemStack(Items.COBBLESTONE), 20)
                .orElseThrow();
        Delivery sent = DataPackets.send(world.level, A.east(2).north(), A.north(), new ItemStack(Items.DIRT, 5))
                .orElseThrow();
        // At this tier, three ticks are enough for both deliveries to finish.
        world.tick(3);

        assertEquals(Delivery.State.DONE, moved.state());
        assertEquals(Delivery.State.DONE, sent.state());
        assertEquals(20, LogisticsWorld.count(target, Items.COBBLESTONE));
        assertEquals(5, LogisticsWorld.count(source, Items.DIRT));
        assertEquals(0, LogisticsWorld.count(source, Items.COBBLESTONE));
    }

    /** A source chest three data ducts from a full target chest; returns the source. */
    private static Container routeToAFullChest(LogisticsWorld world) {
        Container source = world.chest(A.north());
        Container target = world.chest(A.east(2).north());
        // Every slot is filled with 64 stone, so nothing can be put into the target and a delivery
        // stays RUNNING.
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            target.setItem(slot, new ItemStack(Items.STONE, 64));
        }
        for (int x = 0; x < 3; x++) {
            world.duct(A.east(x), Line.DATA);
        }
        world.tick(2);
        return source;
    }

    @Test
    void aHeldPacketSettlesBackToItsSourceWhenItsRouteBreaks() {
        Container source = routeToAFullChest(world);
        // The ducts run from x 0 to x 2, so A.east(5) is off the network and this delivery ends
        // with NO_ROUTE.
        Delivery lost = DataPackets.send(world.level, A.north(), A.east(5), new ItemStack(Items.DIRT)).orElseThrow();
        Delivery held = DataPackets.send(world.level, A.north(), A.east(2).north(), new ItemStack(Items.DIRT, 5))
                .orElseThrow();
        world.tick(3);
        assertEquals(Delivery.State.RUNNING, held.state());

        // Removing the middle duct cuts the only path between the chests.
        world.level.removeBlock(A.east(), false);
        world.tick(2);

        assertEquals(DeliveryReason.NO_ROUTE, lost.reason());
        assertEquals(DeliveryReason.ROUTE_BROKEN, held.reason());
        // The held dirt settled back into the source chest.
        assertEquals(5, LogisticsWorld.count(source, Items.DIRT));
    }

    @Test
    void aPacketInTransitSettlesBackToItsSourceWhenTheServerStops() {
        // A separate world with its own server, so stopping it leaves the class's shared world
        // alone.
        LogisticsWorld stopping = new LogisticsWorld(new MinecraftServer());
        Container source = routeToAFullChest(stopping);
        Delivery held = DataPackets.send(stopping.level, A.north(), A.east(2).north(), new ItemStack(Items.DIRT, 5))
                .orElseThrow();
        stopping.tick(3);
        assertEquals(Delivery.State.RUNNING, held.state());

        // No tick follows. Stopping the server alone settles the delivery in transit back to its
        // source.
        stopping.level.getServer().stopServer();

        assertEquals(DeliveryReason.ROUTE_BROKEN, held.reason());
        assertEquals(5, LogisticsWorld.count(source, Items.DIRT));
    }
}
