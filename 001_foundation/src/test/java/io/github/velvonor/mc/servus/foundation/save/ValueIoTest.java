/*
 * Tests that a coal generator's side configuration survives both the save tag and the client
 * update tag. A side is set on one generator, both tags are taken from it, and each tag is loaded
 * into a freshly placed generator. The doc comment on the test gives the two encodings; each copy
 * must read the side back as PULL.
 */
package io.github.velvonor.mc.servus.foundation.save;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import org.junit.jupiter.api.Test;

class ValueIoTest {
    private final MachineWorld world = new MachineWorld();

    /**
     * ProblemReporter.DISCARDING drops any problem found while the tag is read.
     */
    private ValueInput input(CompoundTag tag) {
        return TagValueInput.create(ProblemReporter.DISCARDING, world.level.registryAccess(), tag);
    }

    /** The machine saves its sides as bytes and sends them to clients as ints: both come back. */
    @Test
    void sidesComeBackFromTheSaveAndFromTheClientUpdate() {
        CoalGeneratorBlockEntity generator = world.place(new BlockPos(0, 64, 0),
                MachineContent.COAL_GENERATOR.get().defaultBlockState(), CoalGeneratorBlockEntity.class);
        // LEFT on this default-state generator is the side that sideMode later reads as EAST.
        generator.sideConfig().set(RelativeSide.LEFT, SideMode.PULL);
        // saveWithoutMetadata gives the save form and getUpdateTag gives the form sent to clients.
        CompoundTag saved = generator.saveWithoutMetadata(world.level.registryAccess());
        CompoundTag update = generator.getUpdateTag(world.level.registryAccess());

        for (CompoundTag tag : new CompoundTag[] {saved, update}) {
            // Each pass places a new generator at the same spot, so the second pass does not see
            // state loaded in the first.
            CoalGeneratorBlockEntity copy = world.place(new BlockPos(4, 64, 0),
                    MachineContent.COAL_GENERATOR.get().defaultBlockState(), CoalGeneratorBlockEntity.class);
            copy.loadWithComponents(input(tag));
            assertEquals(SideMode.PULL, copy.sideMode(Direction.EAST), tag.toString());
        }
    }
}
