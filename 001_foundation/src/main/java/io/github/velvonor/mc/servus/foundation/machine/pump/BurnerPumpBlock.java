/*
 * Gives the burner beam pump its two-block collision shapes and its smoke effect on top of the
 * shared BeamPumpBlock behaviour. The lower half uses one shape for every facing. The upper half
 * looks up a per-facing table that is filled once when the class loads. On the client, animateTick
 * works from the lower half's state and spawns rising smoke one block up, at a chimney point
 * rotated with FACING.
 */
package io.github.velvonor.mc.servus.foundation.machine.pump;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.PartShapes;
import io.github.velvonor.mc.servus.foundation.machine.PixelBoxes;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The fuel-burning beam pump. While lit, its lower half puffs campfire smoke from the chimney.
 */
public class BurnerPumpBlock extends BeamPumpBlock {

    public static final MapCodec<BurnerPumpBlock> CODEC = simpleCodec(BurnerPumpBlock::new);

    /** The whole lower unit: base, firebox and lower drum, the same for every facing. */
    private static final VoxelShape LOWER = Shapes.or(
        PartShapes.box(BeamPumpParts.BASE),
        PartShapes.box(BurnerPumpParts.FIREBOX),
        PartShapes.box(BurnerPumpParts.DRUM_LOWER));

    /**
     * The static block below fills this table before any instance can query it; only the four
     * horizontal facings get an entry, so upperShape expects a horizontal facing.
     */
    private static final Map<Direction, VoxelShape> UPPER = new EnumMap<>(Direction.class);
    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            UPPER.put(facing, PartShapes.shapeOf(new float[][] {
                BurnerPumpParts.DRUM_UPPER, BurnerPumpParts.CYLINDER,
                BeamPumpParts.POST, BurnerPumpParts.CHIMNEY
            }, facing));
        }
    }

    public BurnerPumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected BlockEntityType<? extends MachineBlockEntity> blockEntityType() {
        return MachineContent.BURNER_PUMP_ENTITY.get();
    }

    @Override
    protected VoxelShape lowerShape(Direction facing) {
        // Each box in LOWER is a square centred on pixel 8 in x and z (BASE 1 to 15, FIREBOX 3 to
        // 13, DRUM_LOWER 4 to 12), so quarter turns leave it unchanged and no per-facing table is
        // needed.
        return LOWER;
    }

    @Override
    protected VoxelShape upperShape(Direction facing) {
        return UPPER.get(facing);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only the lit lower half smokes, on about half the ticks, from the chimney mouth one block up.
        if (isUpper(state) || !state.getValue(LIT) || random.nextFloat() >= 0.5f) {
            // Rejecting the upper half first means only one of the two halves of a pump spawns
            // smoke.
            return;
        }
        // The chimney mouth is given in east-facing pixels, so it is turned by the facing's
        // quarter turns; the result is [x, z] in pixels.
        float[] mouth = PixelBoxes.rotatedPoint(
            BurnerPumpParts.SMOKE_X, BurnerPumpParts.SMOKE_Z, PartShapes.quarters(state.getValue(FACING)));
        // Pixels become blocks by dividing by 16, with a horizontal jitter of under half a pixel
        // each way. Height is one block up plus SMOKE_Y 15/16, so 1.9375 blocks above the lower
        // block's origin plus up to 0.1 more. The smoke rises at 0.05 per tick.
        level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
            pos.getX() + mouth[0] / 16.0 + (random.nextDouble() - 0.5) / 16.0,
            pos.getY() + 1 + BurnerPumpParts.SMOKE_Y / 16.0 + random.nextDouble() * 0.1,
            pos.getZ() + mouth[1] / 16.0 + (random.nextDouble() - 0.5) / 16.0,
            0.0, 0.05, 0.0);
    }
}
