/*
 * Checks that a FluidSlot counts its own earlier moves within one transaction. A tank of 1000
 * holding 400 water takes 400 and then only 200 more, and after the commit it gives out 600, then
 * the remaining 400, then nothing.
 */
package io.github.velvonor.mc.servus.foundation.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

class LegacyFluidHandlerTest {
    @Test
    void oneTransactionNeverCountsTheSameRoomOrFluidTwice() {
        FluidSlot tank = new FluidSlot(1000);
        tank.setFluid(new FluidStack(Fluids.WATER, 400));
        FluidResource water = FluidResource.of(Fluids.WATER);
        try (Transaction transaction = Transaction.open(null)) {
            // The first insert takes 400 of the 600 free, so the second finds only 200 of room.
            assertEquals(400, tank.insert(water, 400, transaction));
            assertEquals(200, tank.insert(water, 400, transaction));
            transaction.commit();
        }
        assertEquals(1000, tank.getFluidAmount());
        try (Transaction transaction = Transaction.open(null)) {
            assertEquals(600, tank.extract(water, 600, transaction));
            // After 600 are taken, Integer.MAX_VALUE yields only the 400 left, and a third request
            // yields 0.
            assertEquals(400, tank.extract(water, Integer.MAX_VALUE, transaction));
            assertEquals(0, tank.extract(water, 600, transaction));
            transaction.commit();
        }
        assertEquals(0, tank.getFluidAmount());
    }
}
