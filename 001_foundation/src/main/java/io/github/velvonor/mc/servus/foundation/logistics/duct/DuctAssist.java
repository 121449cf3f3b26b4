/*
 * Tells placement assistance where a duct run of one line begins, which blocks continue it, and
 * which way it extends. The direction comes from the hit duct's arms of that line, gathered into a
 * six-bit mask and handed to `PlacementAssists.alongRun`.
 */
package io.github.velvonor.mc.servus.foundation.logistics.duct;

import io.github.velvonor.mc.servus.foundation.placement.PlacementAssist;
import io.github.velvonor.mc.servus.foundation.placement.PlacementAssists;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placement assistance along a duct run of one line: a run starts at any duct, continues through
 * ducts carrying the line, and follows the arms of that line.
 */
public final class DuctAssist implements PlacementAssist {
    private final Line line;

    public DuctAssist(Line line) {
        this.line = line;
    }

    @Override
    public boolean isStart(Level level, BlockPos pos, ItemStack potato) {
        // Any duct block can start a run, whatever lines it carries. Only `isRun` requires the
        // line.
        return level.getBlockState(pos).getBlock() instanceof UtilityDuctBlock;
    }

    @Override
    public boolean isRun(Level level, BlockPos pos, ItemStack potato) {
        return level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct && duct.has(line);
    }

    @Override
    public Direction direction(Level level, BlockHitResult hit, ItemStack potato) {
        int connections = 0;
        if (level.getBlockEntity(hit.getBlockPos()) instanceof UtilityDuctBlockEntity duct) {
            for (Direction face : Direction.values()) {
                if (duct.hasArm(line, face)) {
                    // Each side sets the bit of its ordinal, down at bit 0 through east at bit 5.
                    // A non-duct block leaves the mask at 0.
                    connections |= 1 << face.ordinal();
                }
            }
        }
        // When `alongRun` yields nothing, the clicked face is used as the direction.
        return PlacementAssists.alongRun(connections, hit).orElse(hit.getDirection());
    }
}
