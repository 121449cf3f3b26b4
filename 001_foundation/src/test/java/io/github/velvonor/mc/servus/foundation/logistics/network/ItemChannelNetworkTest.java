package io.github.velvonor.mc.servus.foundation.logistics.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import net.minecraft.world.Container;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ItemChannelNetworkTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void pulledItemsGoToTheHighestPriorityOnTheirChannel() {
        Container source = world.chest(A.north());
        Container low = world.chest(A.east().north());
        Container high = world.chest(A.east(2).north());
        Container other = world.chest(A.east(2).south());
        UtilityDuctBlockEntity a = world.duct(A, Line.ITEM);
        world.duct(A.east(), Line.ITEM);
        UtilityDuctBlockEntity c = world.duct(A.east(2), Line.ITEM);
        a.setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        c.setPriority(Direction.NORTH, 3);
        int ores = DuctChannelData.get(world.level.getServer()).create(UUID.randomUUID(), "Ores", 3, null)
                .orElseThrow().id();
        c.setChannel(Line.ITEM, Direction.SOUTH, ores);
        source.setItem(0, new ItemStack(Items.COBBLESTONE, 20));

        world.tick(40);

        assertEquals(0, LogisticsWorld.count(source, Items.COBBLESTONE));
        assertEquals(20, LogisticsWorld.count(high, Items.COBBLESTONE));
        assertEquals(0, LogisticsWorld.count(low, Items.COBBLESTONE));
        assertEquals(0, LogisticsWorld.count(other, Items.COBBLESTONE));
    }
}
