/*
 * Builds small worlds of two data ducts with a container touching each, and checks how the data
 * network treats them. Blocks beside the ducts become members after a couple of ticks, and using a
 * duct with an empty hand shows the load summary. An upkeep hopper asks the furnace for coal on
 * each upkeep interval until its request is booked.
 */
package io.github.velvonor.mc.servus.foundation.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DataNetworkTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void touchingBlocksBecomeMembersAndTheEmptyHandShowsTheSummary() {
        // The chest touches duct A and the furnace touches duct A.east(), both from the north.
        world.chest(A.north());
        world.furnace(A.east().north());
        world.duct(A, Line.DATA);
        world.duct(A.east(), Line.DATA);
        LogisticsWorld.Tester player = world.player();
        world.tick(2);

        world.use(player, A, Vec3.atCenterOf(A));

        // Exactly one overlay is shown: the load summary, with these five arguments.
        assertEquals(List.of(Component.translatable(DataSummary.LOAD_KEY, 2, 1, 1, 0, 32)), player.overlays);
    }

    @Test
    void upkeepHoldersAskASupplierEveryFortyTicksAndWaitForTheBooking() {
        LogisticsWorld.Upkeep upkeep = world.hopper(A.south());
        // The hopper wants coal kept at level 8 and holds 2, so it asks for 8 - 2 = 6.
        upkeep.item = new ItemStack(Items.COAL);
        upkeep.level = 8;
        upkeep.count = 2;
        List<LogisticsWorld.Request> requests = world.furnace(A.east().north());
        world.duct(A, Line.DATA);
        world.duct(A.east(), Line.DATA);

        // Two ticks short of an interval, nothing has been asked; the next two ticks reach the
        // interval and fire the request.
        world.tick(DataNetwork.UPKEEP_INTERVAL - 2);
        assertEquals(List.of(), requests);
        world.tick(2);
        assertEquals(List.of(new LogisticsWorld.Request(A.south(), new ItemStack(Items.COAL), 6)).toString(),
                requests.toString());

        // Two more whole intervals pass without a second request.
        world.tick(2 * DataNetwork.UPKEEP_INTERVAL);
        assertEquals(1, requests.size(), "the booked request is not asked again");
    }
}
