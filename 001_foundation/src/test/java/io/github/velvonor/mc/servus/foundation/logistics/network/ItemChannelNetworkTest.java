/*
 * Checks item routing on an item-line network. Pulled items go to the highest-priority receiving
 * side on their channel. Items coming back to a source slot that refuses them are dropped into the
 * world instead of vanishing.
 */
package io.github.velvonor.mc.servus.foundation.logistics.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import net.minecraft.world.Container;

import java.util.List;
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
        // The high chest gets priority 3 over the low chest's default. The other chest's side
        // moves to a new channel named Ores, off the channel the pulled items travel on.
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

    @Test
    void itemsTheSourceSlotWillNotTakeBackAreDroppedNotLost() {
        world.furnace(A.above());
        Container furnace = (Container) world.level.getBlockEntity(A.above());
        Container chest = world.chest(A.east());
        // Five ducts run from A south and east round to A.east(2). The chest at A.east touches A,
        // A.east(2) and the duct south of it.
        for (BlockPos pos : List.of(A, A.south(), A.east().south(), A.east(2).south(), A.east(2))) {
            world.duct(pos, Line.ITEM);
        }
        ((UtilityDuctBlockEntity) world.level.getBlockEntity(A)).setMode(Line.ITEM, Direction.UP, SideMode.INPUT);
        // Every chest slot but the last is full of cobblestone and the last holds 61 iron, so the
        // chest has room for only 3 of the furnace's 8 ingots.
        for (int slot = 0; slot < chest.getContainerSize() - 1; slot++) {
            chest.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        chest.setItem(chest.getContainerSize() - 1, new ItemStack(Items.IRON_INGOT, 61));
        furnace.setItem(2, new ItemStack(Items.IRON_INGOT, 8));

        world.tick(10);

        // The chest should end with 61 + 3 = 64 ingots, and 61 + 8 = 69 ingots should exist across
        // chest, furnace and the drops at A. Whatever neither container took must therefore have
        // been dropped.
        int dropped = world.drops(A).stream().mapToInt(ItemStack::getCount).sum();
        assertEquals(64, LogisticsWorld.count(chest, Items.IRON_INGOT));
        assertEquals(69, LogisticsWorld.count(chest, Items.IRON_INGOT) + LogisticsWorld.count(furnace, Items.IRON_INGOT) + dropped);
    }
}
