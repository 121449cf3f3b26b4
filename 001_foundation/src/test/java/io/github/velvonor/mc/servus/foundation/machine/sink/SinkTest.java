/*
 * Tests the Sink multiblock: eight casings placed in a 2x2x2 cube and formed with the carrot on
 * the controller. Items inserted through a side face are voided in batches as the world ticks.
 * Energy is voided up to a per-transfer budget that depends on chimney height, and only committed
 * transfers spend it. formedSink is static and package-visible so ChimneyTest can build the same
 * Sink.
 */
package io.github.velvonor.mc.servus.foundation.machine.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

class SinkTest {
    /** The cube spans MIN to MIN + (1, 1, 1) and faces north; its controller is the front lower left block. */
    static final BlockPos MIN = new BlockPos(0, 64, 0);
    /**
     * The front lower left of a north-facing cube that starts at MIN is MIN.east().
     */
    static final BlockPos CONTROLLER = MIN.east();
    private final MachineWorld world = new MachineWorld();

    /** Eight casings formed into a Sink with the carrot on a side face. */
    static SinkBlockEntity formedSink(MachineWorld world) {
        // betweenClosed from MIN to MIN + (1, 1, 1) visits all eight positions of the cube.
        for (BlockPos pos : BlockPos.betweenClosed(MIN, MIN.offset(1, 1, 1))) {
            world.level.setBlock(pos, MachineContent.SINK.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        // Using the carrot on the controller's north face forms the cube; the returned block
        // entity is the controller's.
        world.useOn(world.player(), new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()), CONTROLLER,
                Direction.NORTH);
        return (SinkBlockEntity) world.level.getBlockEntity(CONTROLLER);
    }

    /**
     * Returns the energy capability of one Sink block seen from the given side, or null when that
     * face offers none.
     */
    private EnergyHandler energy(BlockPos part, Direction side) {
        return world.level.getCapability(Capabilities.Energy.BLOCK, part, side);
    }

    @Test
    void aFormedSinkVoidsItemsInBatches() {
        SinkBlockEntity sink = formedSink(world);
        assertTrue(SinkBlock.isFormed(world.level.getBlockState(MIN)));
        // The west face of the upper layer, one of the cube's side faces.
        var items = world.level.getCapability(Capabilities.Item.BLOCK, MIN.above(), Direction.WEST);
        // An empty remainder means all 10 cobblestone were accepted.
        assertEquals(ItemStack.EMPTY, Transfer.insertItemStacked(items, new ItemStack(Items.COBBLESTONE, 10), false));
        // Extraction yields a count of 0.
        assertEquals(0, Transfer.extractItem(items, 0, 10, false).getCount(), "nothing comes out");

        // After 20 ticks, 10 - 6 = 4 items have gone.
        world.tick(20);
        // Without a chimney a batch voids 4 items.
        assertEquals(6, sink.items().getStackInSlot(0).getCount());
        assertNull(energy(CONTROLLER, Direction.NORTH), "the front face takes nothing");
    }

    @Test
    void energyIsVoidedWithinTheBudgetAndOnlyWhenCommitted() {
        SinkBlockEntity sink = formedSink(world);
        // The cube spans z 0 to 1, so MIN.south() is on the back layer, and its SOUTH face is the
        // back of the Sink.
        EnergyHandler back = energy(MIN.south(), Direction.SOUTH);

        // A simulation or an aborted transfer spends nothing of the budget.
        assertEquals(50, Transfer.receiveEnergy(back, 50, true));
        // The transaction is never committed, so closing it aborts both inserts.
        try (Transaction tx = Transaction.open(null)) {
            // Of 5000 offered, 2000 are taken: 100 FE a tick times 20 ticks.
            assertEquals(2000, back.insert(5000, tx));
            assertEquals(0, back.insert(10, tx), "the budget is spent within the transfer");
        }
        // Height 0 takes 100 FE a tick, and the bank holds 20 ticks of it.
        assertEquals(2000, Transfer.receiveEnergy(back, 100000, false));
        // The controller's east face draws on the same spent budget, so it receives 0.
        assertEquals(0, Transfer.receiveEnergy(energy(CONTROLLER, Direction.EAST), 100, false));
        assertEquals(0, back.getAmountAsLong(), "nothing is stored");

        // Five chimneys make it unlimited.
        for (int y = 1; y <= 5; y++) {
            world.level.setBlock(MIN.above(y + 1), MachineContent.CHIMNEY.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        assertEquals(5, sink.chimneyHeight());
        assertEquals(100000, Transfer.receiveEnergy(back, 100000, false));
    }
}
