/*
 * Gives the electric beam pump its per-facing lower and upper collision shapes and its spark
 * effect on top of BeamPumpBlock. Both shape tables are filled once at class load from
 * ElectricPumpParts, rotated for each horizontal facing, and looked up by the state's facing.
 * While lit, the lower half now and then spawns an electric spark by the brushes, at a fixed
 * east-facing point rotated to the facing.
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The electric beam pump. While lit, its lower half now and then throws sparks at the brushes.
 */
public class ElectricPumpBlock extends BeamPumpBlock {

    public static final MapCodec<ElectricPumpBlock> CODEC = simpleCodec(ElectricPumpBlock::new);

    /** One spark in this many animation ticks while lit. */
    private static final int SPARK_CHANCE = 6;

    /** The lower and upper shapes, rotated per facing. */
    private static final Map<Direction, VoxelShape> LOWER = new EnumMap<>(Direction.class);
    /**
     * Only horizontal facings are filled, so lowerShape and upperShape expect one of the four
     * horizontal directions.
     */
    private static final Map<Direction, VoxelShape> UPPER = new EnumMap<>(Direction.class);
    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Unlike the burner pump's lower shape, these parts are rotated for each facing, so
            // the lower half needs its own table too.
            LOWER.put(facing, PartShapes.shapeOf(ElectricPumpParts.lowerParts(), facing));
            UPPER.put(facing, PartShapes.shapeOf(ElectricPumpParts.upperParts(), facing));
        }
    }

    public ElectricPumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected BlockEntityType<? extends MachineBlockEntity> blockEntityType() {
        return MachineContent.ELECTRIC_PUMP_ENTITY.get();
    }

    @Override
    protected VoxelShape lowerShape(Direction facing) {
        return LOWER.get(facing);
    }

    @Override
    protected VoxelShape upperShape(Direction facing) {
        return UPPER.get(facing);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only the lit lower half sparks, so the pair never emits twice.
        if (isUpper(state) || !state.getValue(LIT) || random.nextInt(SPARK_CHANCE) != 0) {
            // nextInt(SPARK_CHANCE) lets a spark through only when it returns 0, one value in six,
            // so a lit pump sparks on about a sixth of its animation ticks.
            return;
        }
        // The brush point (13.6, 8.0) is in east-facing pixels and is turned by the facing's
        // quarter turns to [x, z] in pixels.
        float[] brush = PixelBoxes.rotatedPoint(
            13.6f, 8.0f, PartShapes.quarters(state.getValue(FACING)));
        // Unlike the smoke, the spark stays in the lower block at 10.6 pixels up plus up to 0.05
        // block. It drifts sideways by under 0.025 block per tick each way and rises at 0.02.
        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
            pos.getX() + brush[0] / 16.0,
            pos.getY() + 10.6f / 16.0 + random.nextDouble() * 0.05,
            pos.getZ() + brush[1] / 16.0,
            (random.nextDouble() - 0.5) * 0.05,
            0.02,
            (random.nextDouble() - 0.5) * 0.05);
    }
}
