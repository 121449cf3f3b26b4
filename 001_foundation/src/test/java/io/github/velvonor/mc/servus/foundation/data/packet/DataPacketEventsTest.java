package io.github.velvonor.mc.servus.foundation.data.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DataPacketEventsTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);

    @Test
    void aPacketInTransitSettlesBackToItsSourceWhenTheServerStops() {
        LogisticsWorld world = new LogisticsWorld(new MinecraftServer());
        Container source = world.chest(A.north());
        Container target = world.chest(A.east(2).north());
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            target.setItem(slot, new ItemStack(Items.STONE, 64));
        }
        for (int x = 0; x < 3; x++) {
            world.duct(A.east(x), Line.DATA);
        }
        world.tick(2);
        Delivery held = DataPackets.send(world.level, A.north(), A.east(2).north(), new ItemStack(Items.DIRT, 5))
                .orElseThrow();
        world.tick(3);
        assertEquals(Delivery.State.RUNNING, held.state());

        world.level.getServer().stopServer();

        assertEquals(DeliveryReason.ROUTE_BROKEN, held.reason());
        assertEquals(5, LogisticsWorld.count(source, Items.DIRT));
    }
}
