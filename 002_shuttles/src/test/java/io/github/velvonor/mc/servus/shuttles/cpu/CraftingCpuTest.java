/*
 * Tests the crafting CPU multiblock: forming a box with the configuration carrot, taking packets
 * into its buffer, and planning and finishing a work order. wrench uses the carrot on a block and
 * returns the last overlay message, which the tests read by translation key and arguments. Boxes
 * come from CpuBuild and the craft line from CraftLine. The smelting case runs a game test through
 * GameTestRun.
 */
package io.github.velvonor.mc.servus.shuttles.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.CraftLine;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.AdapterOrderGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.CpuBuild;
import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CraftingCpuTest {
    private static final BlockPos BOX = new BlockPos(4, 1, 4);
    private static final ItemKey PLANKS = ItemKey.of(new ItemStack(Items.OAK_PLANKS));

    /**
     * Uses the carrot on the top face of pos while held in the main hand.
     */
    private static TranslatableContents wrench(ShuttlesWorld world, ShuttlesWorld.TestPlayer player, BlockPos pos) {
        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        player.hold(carrot);
        carrot.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        // getLast and the cast assume the use posted a translatable message to the overlay.
        return (TranslatableContents) player.overlay.getLast().getContents();
    }

    @Test
    void wrenchFormsABoxOfCpuAndBufferBlocksButNotAnIncompleteOne() {
        ShuttlesWorld world = new ShuttlesWorld();
        ShuttlesWorld.TestPlayer player = world.player(BOX);
        CpuBuild.box(world.helper, BOX, 2, 2, 2, 2);
        BlockPos gapped = BOX.east(4);
        CpuBuild.box(world.helper, gapped, 2, 2, 2, 2);
        // Clearing one block in the second box leaves a gap, so it is no longer a full box.
        world.level.setBlockAndUpdate(gapped.above().east(), Blocks.AIR.defaultBlockState());

        TranslatableContents formed = wrench(world, player, BOX.above());
        assertEquals("message.servus_shuttles.cpu.formed", formed.getKey());
        // The formed message ends with 6, the buffer block count; 2 CPU and 6 buffer blocks make
        // the box's 8 members.
        assertArrayEquals(new Object[] {2, 2, 2, 2, 6}, formed.getArgs());
        // The master is looked up from a member position.
        CpuBlockEntity master = CpuBlock.master(world.level, BOX.above());
        assertEquals(2, master.cpuBlocks());
        assertEquals(6, master.bufferBlocks());
        // A member other than the one clicked also shows as formed.
        assertTrue(CpuBlock.isFormed(world.level.getBlockState(BOX.east().south())));

        assertEquals("message.servus_shuttles.cpu.not_a_box", wrench(world, player, gapped).getKey());
        assertTrue(!CpuBlock.isFormed(world.level.getBlockState(gapped)));
    }

    @Test
    void formedMemberTakesPacketsOnlyForTheArrivalsItsBufferExpects() {
        ShuttlesWorld world = new ShuttlesWorld();
        CpuBuild.box(world.helper, BOX, 2, 2, 2, 2);
        CpuBlockEntity master = CpuBuild.formed(world.helper, BOX);
        CpuBuild.box(world.helper, BOX.east(4), 2, 2, 2, 2);
        // The inlet comes from a formed member; the unformed second box gives none.
        var inlet = world.level.getCapability(ServusFoundationCapabilities.PACKET_INLET, BOX.east().above(), null);
        assertEquals(null, world.level.getCapability(ServusFoundationCapabilities.PACKET_INLET, BOX.east(4), null));

        // After the buffer is told to expect planks, inserting 10 returns 6 and the buffer holds 4
        // under 7, so the inlet takes only what is expected.
        master.buffer().expect(1, 7, PLANKS, 4, 64);
        assertEquals(6, Transfer.insertItem(inlet, new ItemStack(Items.OAK_PLANKS, 10), false).getCount());
        assertEquals(4, master.buffer().held(7, PLANKS));
        // Cobblestone is not expected, so all 5 come back.
        assertEquals(5, Transfer.insertItem(inlet, new ItemStack(Items.COBBLESTONE, 5), false).getCount());
    }

    @Test
    void cpuPlansAnOrderOverTheLineFromItsPattern() {
        ShuttlesWorld world = new ShuttlesWorld();
        CraftLine.build(world, 16, true);
        world.tick(40);

        CpuOrders.Placed placed = CpuOrders.create(world.level, CraftLine.terminalPos(),
                ItemKey.of(new ItemStack(Items.STICK)), 8, 0);
        // On refusal, the assertion message shows the refusal reason.
        assertTrue(placed.made(), placed.created().refusal());
        assertEquals(CraftLine.CPU, placed.cpu());
        WorkOrder order = placed.created().order();
        // 8 sticks plan as one step of 2 batches needing 4 planks, so each batch makes 4 sticks
        // from 2 planks.
        assertEquals(1, order.steps().size());
        OrderStep step = order.steps().get(0);
        assertEquals(CraftLine.STATION, step.producer());
        assertEquals(2, step.batches());
        assertEquals(4, step.needed(PLANKS));

        // 600 ticks let the line finish the order.
        world.tick(600);
        assertEquals(WorkOrder.State.DONE, order.state());
    }

    /** An order with a smelt step is made by a furnace through its machine adapter, on a smelting recipe given as data. */
    @Test
    void orderWithASmeltStepIsMadeByAFurnaceThroughItsAdapter() {
        // Passes only if the adapterSmeltsAnOrder game test passes.
        GameTestRun.passes(AdapterOrderGameTests.class, "adapterSmeltsAnOrder");
    }
}
