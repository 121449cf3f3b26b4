/*
 * Checks the report the data potato gives when it is used on a duct arm. Three item ducts sit in a
 * row between chests, and a click on the first duct's north arm sends two chat lines. The second
 * line carries the item side's priority, the run length and the counts of ends that take and give.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DuctReportTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void thePotatoOnAnArmReportsTheRunAndTheEndsOnItsChannel() {
        world.chest(A.north());
        world.chest(A.east(2).north());
        world.chest(A.east(2).south());
        UtilityDuctBlockEntity a = world.duct(A, Line.ITEM);
        world.duct(A.east(), Line.ITEM);
        UtilityDuctBlockEntity c = world.duct(A.east(2), Line.ITEM);
        // A pulls from its chest and C pushes into the chest north of it. C's south side keeps its
        // default mode, which the report counts as both taking and giving.
        a.setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        c.setMode(Line.ITEM, Direction.NORTH, SideMode.OUTPUT);
        world.tick(1);
        LogisticsWorld.Tester player = world.player();
        ItemStack potato = new ItemStack(ServusFoundationItems.DATA_POTATO.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, potato);

        // The hit lies at z 0.02 on A's north face, on the arm toward the first chest, so the
        // report is for that side.
        potato.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64.5, 0.02), Direction.NORTH, A, false)));

        assertEquals(2, player.chat.size());
        TranslatableContents side = (TranslatableContents) player.chat.get(1).getContents();
        assertEquals("message.servus_foundation.potato.item_side", side.getKey());
        // Priority 0, a run of 3 ducts, the INPUT and BOTH ends take, the OUTPUT and BOTH ends give.
        assertArrayEquals(new Object[] {0, 3, 2, 2}, Arrays.copyOfRange(side.getArgs(), 3, 7));
    }
}
