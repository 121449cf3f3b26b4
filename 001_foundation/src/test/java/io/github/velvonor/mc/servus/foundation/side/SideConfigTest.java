/*
 * Tests side configuration in two ways. In a world, a coal generator with its upper half faces a
 * mill holding coal; face modes decide whether items move and which way. Without a world, it
 * checks RelativeSide conversions, the mode cycle of an outbound config, and byte saving that
 * leaves locked sides unchanged.
 */
package io.github.velvonor.mc.servus.foundation.side;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.graph.Side;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlock;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class SideConfigTest {
    private static final BlockPos GEN = new BlockPos(0, 64, 0);
    private final MachineWorld world = new MachineWorld();

    /** A mill facing the generator's left side holds coal in its output. */
    @Test
    void faceModesGateTheMovesEveryEighthTickAndTheFrontStaysLocked() {
        CoalGeneratorBlock block = MachineContent.COAL_GENERATOR.get();
        BlockState lower = block.defaultBlockState();
        CoalGeneratorBlockEntity generator = world.place(GEN, lower, CoalGeneratorBlockEntity.class);
        // The generator needs its upper block as well, built from the lower state by upperOf.
        world.level.setBlock(GEN.above(), block.upperOf(lower), Block.UPDATE_ALL);
        // The mill stands east of the generator and faces west, so its front touches the
        // generator.
        MillBlockEntity mill = world.place(GEN.east(), MachineContent.MILL.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.WEST), MillBlockEntity.class);
        mill.inventory().setStackInSlot(MillBlockEntity.SLOT_OUTPUT, new ItemStack(Items.COAL, 4));

        // The front is locked, so setting INPUT has no effect and NORTH stays DISABLED.
        generator.sideConfig().set(RelativeSide.FRONT, SideMode.INPUT);
        assertEquals(SideMode.DISABLED, generator.sideMode(Direction.NORTH));
        generator.sideConfig().set(RelativeSide.LEFT, SideMode.OUTPUT);
        // Sixteen ticks cover two of the eighth-tick moves, and an OUTPUT face still pulls none of
        // the mill's coal.
        world.tick(16);
        assertEquals(4, mill.inventory().getStackInSlot(MillBlockEntity.SLOT_OUTPUT).getCount(), "an output face takes nothing");

        // With PULL, eight ticks are enough for the generator to take all four coal into slot 0.
        generator.sideConfig().set(RelativeSide.LEFT, SideMode.PULL);
        world.tick(8);
        assertEquals(4, generator.inventory().getStackInSlot(0).getCount());
    }

    @Test
    void relativeSidesAreSeenFromTheFrontAndStationsCycleTheirOwnModes() {
        // fromSide takes the front first: with the front facing NORTH, the WEST face is the RIGHT
        // side.
        assertEquals(RelativeSide.RIGHT, RelativeSide.fromSide(Side.NORTH, Side.WEST));
        assertEquals(RelativeSide.LEFT, RelativeSide.fromSide(Side.EAST, Side.SOUTH));
        assertEquals(RelativeSide.BACK, RelativeSide.fromSide(Side.WEST, Side.EAST));
        // Turning each relative side into a world side and back, with the front facing SOUTH,
        // gives the same side.
        for (RelativeSide side : RelativeSide.values()) {
            assertEquals(side, RelativeSide.fromSide(Side.SOUTH, side.toSide(Side.SOUTH)));
        }
        // Three cycles on TOP return PUSH, OUTPUT and then DISABLED.
        SideConfig outbound = SideConfig.outbound();
        assertEquals(SideMode.PUSH, outbound.cycle(RelativeSide.TOP));
        assertEquals(SideMode.OUTPUT, outbound.cycle(RelativeSide.TOP));
        assertEquals(SideMode.DISABLED, outbound.cycle(RelativeSide.TOP));
        // BOTH is not one of the outbound config's modes, so reading it back gives DISABLED.
        outbound.set(RelativeSide.TOP, SideMode.BOTH);
        assertEquals(SideMode.DISABLED, outbound.mode(RelativeSide.TOP), "a mode the config lacks falls back to off");

        SideConfig machine = new SideConfig();
        machine.lock(RelativeSide.FRONT, SideMode.DISABLED);
        machine.set(RelativeSide.BOTTOM, SideMode.PULL);
        SideConfig loaded = new SideConfig();
        loaded.lock(RelativeSide.FRONT, SideMode.DISABLED);
        // The byte array is indexed by RelativeSide ordinal and holds SideMode ordinals; this edit
        // puts INPUT on the locked FRONT slot.
        byte[] bytes = machine.toBytes();
        bytes[RelativeSide.FRONT.ordinal()] = (byte) SideMode.INPUT.ordinal();
        // loaded carries the same lock, so FRONT keeps DISABLED while BOTTOM takes the saved PULL.
        loaded.fromBytes(bytes);
        assertEquals(SideMode.PULL, loaded.mode(RelativeSide.BOTTOM));
        assertEquals(SideMode.DISABLED, loaded.mode(RelativeSide.FRONT), "a locked side ignores what was saved");
    }
}
