package io.github.velvonor.mc.servus.shuttles.rail;

import io.github.velvonor.mc.servus.foundation.placement.PlacementAssist;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssists;
import io.github.velvonor.mc.servus.foundation.placement.QuadrantDirection;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placement assist for rails: runs when a rail is clicked and lays the new
 * rail along the neighbouring line, or by the clicked face or quadrant.
 */
public final class RailAssist implements PlacementAssist {

    public static final RailAssist INSTANCE = new RailAssist();

    private RailAssist() {}

    /** Run mode only when the clicked block is a rail. */
    @Override
    public boolean isRun(final Level level, final BlockPos clicked, final ItemStack stack) {
        return level.getBlockState(clicked).getBlock() instanceof RailBlock;
    }

    /**
     * Follows the rails and elevators around the clicked block if there are
     * any; otherwise a horizontal clicked face decides, and on a top or bottom
     * face the nearest edge of the hit picks the direction.
     */
    @Override
    public Direction direction(final Level level, final BlockHitResult hit, final ItemStack stack) {
        final BlockPos clicked = hit.getBlockPos();
        int connections = 0;

        for (Direction neighbour : Direction.Plane.HORIZONTAL) {
            final Block block = level.getBlockState(clicked.relative(neighbour)).getBlock();

            // Elevators count as connections the same as rails.
            if (block instanceof RailBlock || block instanceof ElevatorBlock) {
                // One bit per direction at its ordinal. For example, rails to the north (bit 2)
                // and south (bit 3) give 4 + 8 = 12.
                connections |= 1 << neighbour.ordinal();
            }
        }

        // When alongRun finds no line, the clicked face or the hit position decides instead.
        final Optional<Direction> along = PlacementAssists.alongRun(connections, hit);
        return along.orElseGet(() -> {
            final Direction face = hit.getDirection();
            // A side face is used as is.
            if (face.getAxis().isHorizontal()) return face;

            final var pos = hit.getBlockPos();
            return switch (
                    QuadrantDirection.nearestEdge(hit.getLocation().x - pos.getX(), hit.getLocation().z - pos.getZ())) {
                case WEST -> Direction.WEST;
                case EAST -> Direction.EAST;
                case NORTH -> Direction.NORTH;
                case SOUTH -> Direction.SOUTH;
            };
        });
    }

}
