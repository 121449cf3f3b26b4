/*
 * Moves fluid between fluid tanks over fluid-line ducts. One test drains a tank at the input end
 * of a three-duct run into a tank at the far end. The other pours water into a duct's west face
 * and checks that it reaches the east tank and never goes back into the tank on the side it came
 * in by.
 */
package io.github.velvonor.mc.servus.foundation.logistics.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

class FluidChannelNetworkTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    /**
     * Places a fluid tank block and returns its block entity.
     */
    private FluidTankBlockEntity tank(BlockPos pos) {
        world.level.setBlock(pos, ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        return (FluidTankBlockEntity) world.level.getBlockEntity(pos);
    }

    @Test
    void fluidRunsFromTheInputEndToTheOtherTank() {
        FluidTankBlockEntity source = tank(A.north());
        FluidTankBlockEntity sink = tank(A.east(2).north());
        UtilityDuctBlockEntity a = world.duct(A, Line.FLUID);
        world.duct(A.east(), Line.FLUID);
        world.duct(A.east(2), Line.FLUID);
        // Only the source end is set to INPUT; the sink's side keeps its default mode and still
        // receives.
        a.setMode(Line.FLUID, Direction.NORTH, SideMode.INPUT);
        FluidView.of(source.fluidHandler()).fill(new FluidStack(Fluids.WATER, 4000), false);

        // Ten ticks are enough to move all 4000, so the source ends at 0 and the sink at 4000.
        world.tick(10);

        assertEquals(0, source.tankContent().getAmount());
        assertEquals(4000, sink.tankContent().getAmount());
    }

    @Test
    void fluidPushedIntoASideNeverGoesBackToIt() {
        FluidTankBlockEntity west = tank(A.west());
        FluidTankBlockEntity east = tank(A.east(2));
        world.duct(A, Line.FLUID);
        world.duct(A.east(), Line.FLUID);
        world.tick(1);
        FluidView side = FluidView.of(world.level.getCapability(Capabilities.Fluid.BLOCK, A, Direction.WEST));

        // All 1000 are accepted at once. The west tank also touches the duct, yet it stays empty,
        // so the fluid skips the side it came in through.
        int filled = side.fill(new FluidStack(Fluids.WATER, 1000), false);

        assertEquals(1000, filled);
        assertEquals(1000, east.tankContent().getAmount());
        assertEquals(0, west.tankContent().getAmount());
    }
}
