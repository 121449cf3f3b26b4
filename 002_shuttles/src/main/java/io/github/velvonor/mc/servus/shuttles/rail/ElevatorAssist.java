package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.placement.PlacementAssist;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placement assist for elevator shafts: runs only when an elevator block is
 * clicked, and always grows the shaft upwards.
 */
public final class ElevatorAssist implements PlacementAssist {

    /**
     * Stateless, so one shared instance serves every placement; the private constructor keeps it
     * the only one.
     */
    public static final ElevatorAssist INSTANCE = new ElevatorAssist();

    private ElevatorAssist() {}

    /** Run mode only when the clicked block is an elevator. */
    @Override
    public boolean isRun(final Level level, final BlockPos clicked, final ItemStack stack) {
        // Only the clicked block decides; the held stack is ignored.
        return level.getBlockState(clicked).getBlock() instanceof ElevatorBlock;
    }

    /** Always up — the shaft grows vertically. */
    @Override
    public Direction direction(final Level level, final BlockHitResult hit, final ItemStack stack) {
        return Direction.UP;
    }
}
