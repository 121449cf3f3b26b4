/*
 * Moves energy between two cells along a two-duct energy run, with the first end set to pull and
 * the second to push, and checks the rate per tick.
 */
package io.github.velvonor.mc.servus.foundation.logistics.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.EnergyView;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class EnergyChannelNetworkTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    @Test
    void energyFlowsFromTheInputEndToTheOutputEndAtTheDuctRate() {
        EnergyView source = EnergyView.of(world.cell(A.north()));
        EnergyView sink = EnergyView.of(world.cell(A.east().north()));
        UtilityDuctBlockEntity a = world.duct(A, Line.ENERGY);
        UtilityDuctBlockEntity b = world.duct(A.east(), Line.ENERGY);
        a.setMode(Line.ENERGY, Direction.NORTH, SideMode.INPUT);
        b.setMode(Line.ENERGY, Direction.NORTH, SideMode.OUTPUT);
        // The source is loaded before any tick, so the first tick already has energy to move.
        source.receiveEnergy(10_000, false);

        world.tick(3);

        // At 512 a tick for three ticks, 1536 move out of the 10,000 loaded, leaving 8464 in the
        // source and none lost on the way.
        assertEquals(3 * 512, sink.getEnergyStored());
        assertEquals(10_000 - 3 * 512, source.getEnergyStored());
    }
}
