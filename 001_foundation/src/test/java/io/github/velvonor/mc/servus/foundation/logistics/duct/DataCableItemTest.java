package io.github.velvonor.mc.servus.foundation.logistics.duct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import net.minecraft.world.Container;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DataCableItemTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void theCableTierCapsPacketsUntilAFasterCableIsSwappedIn() {
        Container source = world.chest(A.north());
        Container target = world.chest(A.east().north());
        UtilityDuctBlockEntity a = world.duct(A, Line.DATA);
        UtilityDuctBlockEntity b = world.duct(A.east(), Line.DATA);
        source.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        world.tick(2);
        Delivery delivery = DataPackets.move(world.level, A.north(), A.east().north(),
                new ItemStack(Items.COBBLESTONE), 64).orElseThrow();

        world.tick(10);
        int slow = LogisticsWorld.count(target, Items.COBBLESTONE);
        assertTrue(slow >= 32 && slow < 64, "32 at once, then 1.6 a tick: " + slow);

        ItemStack fast = new ItemStack(ServusLogisticsItems.FAST_DATA_CABLE.get(), 3);
        LogisticsWorld.Tester player = world.player();
        world.useOn(player, fast, A, Direction.UP);
        world.useOn(player, fast, A.east(), Direction.UP);
        world.useOn(player, new ItemStack(ServusLogisticsItems.DATA_CABLE.get()), A, Direction.DOWN);
        world.tick(5);

        assertEquals(Delivery.State.DONE, delivery.state());
        assertEquals(1, fast.getCount());
        assertEquals(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId(), a.dataTierId(), "no downgrade");
        assertEquals(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId(), b.dataTierId());
        List<Item> drops = world.drops(A).stream().map(ItemStack::getItem).toList();
        assertEquals(List.of(ServusLogisticsItems.DATA_CABLE.get(), ServusLogisticsItems.DATA_CABLE.get()), drops);
    }
}
