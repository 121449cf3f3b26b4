package io.github.velvonor.mc.servus.foundation.save;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import org.junit.jupiter.api.Test;

class ValueIoTest {
    private final MachineWorld world = new MachineWorld();

    private ValueInput input(CompoundTag tag) {
        return TagValueInput.create(ProblemReporter.DISCARDING, world.level.registryAccess(), tag);
    }

    /** The machine saves its sides as bytes and sends them to clients as ints: both come back. */
    @Test
    void sidesComeBackFromTheSaveAndFromTheClientUpdate() {
        CoalGeneratorBlockEntity generator = world.place(new BlockPos(0, 64, 0),
                MachineContent.COAL_GENERATOR.get().defaultBlockState(), CoalGeneratorBlockEntity.class);
        generator.sideConfig().set(RelativeSide.LEFT, SideMode.PULL);
        CompoundTag saved = generator.saveWithoutMetadata(world.level.registryAccess());
        CompoundTag update = generator.getUpdateTag(world.level.registryAccess());

        for (CompoundTag tag : new CompoundTag[] {saved, update}) {
            CoalGeneratorBlockEntity copy = world.place(new BlockPos(4, 64, 0),
                    MachineContent.COAL_GENERATOR.get().defaultBlockState(), CoalGeneratorBlockEntity.class);
            copy.loadWithComponents(input(tag));
            assertEquals(SideMode.PULL, copy.sideMode(Direction.EAST), tag.toString());
        }
    }

    @Test
    void valuesRoundTripAndMissingOnesReadAsNothing() {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, world.level.registryAccess());
        UUID id = UUID.randomUUID();
        ValueIo.putUuid(output, "Owner", id);
        ValueIo.putUuid(output, "Nobody", null);
        ValueIo.putBytes(output, "Bytes", new byte[] {1, -2, 3});
        CompoundTag nested = new CompoundTag();
        nested.putInt("Level", 7);
        ValueIo.putTag(output, "Nested", nested);
        CompoundTag item = ValueIo.saveStack(world.level.registryAccess(), new ItemStack(Items.COAL, 5));

        ValueInput in = input(output.buildResult());
        assertEquals(id, ValueIo.getUuid(in, "Owner"));
        assertNull(ValueIo.getUuid(in, "Nobody"));
        assertArrayEquals(new byte[] {1, -2, 3}, ValueIo.getBytes(in, "Bytes"));
        assertNull(ValueIo.getBytes(in, "Missing"));
        assertEquals(7, ValueIo.getTag(in, "Nested").getIntOr("Level", 0));
        assertEquals(nested, ValueIo.whole(in).getCompoundOrEmpty("Nested"));
        assertEquals(5, ValueIo.parseStack(world.level.registryAccess(), item).getCount());
        assertEquals(new BlockPos(1, -2, 3), ValueIo.readPos(tagWithPos(), "Pos").orElseThrow());
    }

    private static CompoundTag tagWithPos() {
        CompoundTag tag = new CompoundTag();
        tag.put("Pos", ValueIo.posTag(new BlockPos(1, -2, 3)));
        return tag;
    }
}
