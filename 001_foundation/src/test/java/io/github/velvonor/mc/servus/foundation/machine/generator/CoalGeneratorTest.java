/*
 * Checks the two-block coal generator. Coal burns into energy that leaves at once for a neighbour.
 * A full buffer stops burning until it falls below half. Reloaded machine stats reach a generator
 * that is already placed. The helper places the lower half with its entity and then sets the upper
 * half from upperOf. The LIT value on the lower state tells whether it is burning.
 */
package io.github.velvonor.mc.servus.foundation.machine.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineStatsManager;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoalGeneratorTest {
    private static final BlockPos GEN = new BlockPos(0, 64, 0);
    private final MachineWorld world = new MachineWorld();

    private CoalGeneratorBlockEntity generator() {
        CoalGeneratorBlock block = MachineContent.COAL_GENERATOR.get();
        BlockState lower = block.defaultBlockState();
        CoalGeneratorBlockEntity generator = world.place(GEN, lower, CoalGeneratorBlockEntity.class);
        // The upper half is set after the lower one, using the state upperOf derives from the
        // lower.
        world.level.setBlock(GEN.above(), block.upperOf(lower), Block.UPDATE_ALL);
        return generator;
    }

    private boolean lit() {
        return world.level.getBlockState(GEN).getValue(MachineBlock.LIT);
    }

    @Test
    void coalBurnsIntoEnergyThatGoesToTheNeighbour() {
        CoalGeneratorBlockEntity generator = generator();
        // The anchor east of the generator receives the energy. No player placed it, so it has no
        // owner, and an unowned anchor spends nothing, so its stored energy counts everything it
        // received.
        EnderAnchorBlockEntity load = world.place(GEN.east(),
                MachineContent.ENDER_ANCHOR.get().defaultBlockState(), EnderAnchorBlockEntity.class);
        generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 2));

        // Over ten ticks the first coal is taken. It burns for 1600 / 4 = 400 ticks, so 390
        // remain, and 10 ticks at 40 FE put 400 FE in the anchor.
        world.tick(10);

        // One coal burns for 1600 / 4 ticks, and each tick's 40 FE leaves at once.
        assertEquals(1, generator.inventory().getStackInSlot(0).getCount());
        assertEquals(390, generator.burnTime());
        assertEquals(400, load.energyStorage().getEnergyStored());
        assertTrue(world.level.getBlockState(GEN.above()).getValue(MachineBlock.LIT), "the chimney shows the fire");
        // The lower block offers no energy capability on its UP face.
        assertNull(world.level.getCapability(Capabilities.Energy.BLOCK, GEN, Direction.UP));
    }

    @Test
    void aFullGeneratorWaitsUntilItIsBelowHalf() {
        CoalGeneratorBlockEntity generator = generator();
        generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL));
        // The first tick starts the coal burning before the buffer is filled to its maximum.
        world.tick(1);
        generator.energyStorage().setEnergy(generator.energyStorage().getMaxEnergyStored());

        world.tick(1);
        // 8000 is taken to be exactly half, so it still counts as full enough to wait; 7999 is
        // below half and it lights again.
        generator.energyStorage().setEnergy(8000);
        world.tick(1);
        assertFalse(lit(), "half full still waits");

        generator.energyStorage().setEnergy(7999);
        world.tick(1);
        assertTrue(lit(), "below half it runs again");
    }

    @Test
    void aReloadReachesARunningGenerator(@TempDir Path pack) throws IOException {
        CoalGeneratorBlockEntity generator = generator();
        world.tick(1);
        Path file = pack.resolve("data/servus_foundation/machine/coal_generator.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"energy_capacity\": 20000, \"energy_per_tick\": 50}");
        try {
            // After the reload, one tick with coal shows the new capacity of 20000 and exactly one
            // tick's 50 FE. No neighbour takes energy, so all of it stays in the buffer.
            MachineStatsManager.INSTANCE.reload(ResourceManager.ofRoots(List.of(pack)));
            generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL));
            world.tick(1);
            assertEquals(20000, generator.energyStorage().getMaxEnergyStored());
            assertEquals(50, generator.energyStorage().getEnergyStored());
        } finally {
            // The finally block reloads with no roots, so the shared INSTANCE stops reading the
            // override file even when an assertion fails.
            MachineStatsManager.INSTANCE.reload(ResourceManager.ofRoots(List.of()));
        }
    }
}
