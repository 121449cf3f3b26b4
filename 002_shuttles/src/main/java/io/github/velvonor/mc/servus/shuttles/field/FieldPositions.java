package io.github.velvonor.mc.servus.shuttles.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Boundary between Minecraft block positions and the pure {@link FieldPos} coordinates the field
 * math runs on.
 */
public final class FieldPositions {
    private FieldPositions() {
    }

    public static FieldPos of(BlockPos pos) {
        // Copies the coordinates, so later changes to a mutable BlockPos do not carry over.
        return new FieldPos(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * An order-preserving copy; duplicates are left for the receiving set to collapse.
     */
    public static List<FieldPos> of(Collection<BlockPos> positions) {
        // Order and duplicates are kept as given.
        List<FieldPos> list = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            list.add(of(pos));
        }
        return list;
    }

    public static BlockPos toBlockPos(FieldPos pos) {
        // Builds a new position on each call.
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }
}
