package io.github.velvonor.mc.servus.shuttles.field;

import io.github.velvonor.mc.servus.shuttles.rail.RailBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The loaded field heads, by level.
 *
 * <p>WeakHashMap: a level that is garbage-collected drops its index instead of leaking heads.
 */
public final class FieldHeads {
    private static final Map<Level, Set<FieldHeadBlockEntity>> HEADS = new WeakHashMap<>();

    private FieldHeads() {
    }

    static void add(FieldHeadBlockEntity head) {
        HEADS.computeIfAbsent(head.getLevel(), level -> new LinkedHashSet<>()).add(head);
    }

    static void remove(FieldHeadBlockEntity head) {
        Set<FieldHeadBlockEntity> heads = HEADS.get(head.getLevel());
        if (heads != null) {
            heads.remove(head);
        }
    }

    public static List<FieldHeadBlockEntity> heads(Level level) {
        Set<FieldHeadBlockEntity> heads = HEADS.get(level);
        // A copy, so heads may be added or removed while a caller loops over it.
        return heads == null ? List.of() : new ArrayList<>(heads);
    }

    /**
     * The first serving head whose field contains this rail.
     */
    public static Optional<FieldHeadBlockEntity> servingAt(Level level, BlockPos railPos) {
        for (FieldHeadBlockEntity head : heads(level)) {
            // Heads are checked in insertion order, so the earliest added serving head wins.
            if (head.status() == FieldStatus.SERVING && head.rails().contains(railPos)) {
                return Optional.of(head);
            }
        }
        return Optional.empty();
    }

    /**
     * The first head whose plots cover this position.
     */
    public static Optional<FieldHeadBlockEntity> coveringPlot(Level level, BlockPos pos) {
        // Iterates the live set, not a copy. covers must not add or remove heads during the loop,
        // or the set iterator fails.
        Set<FieldHeadBlockEntity> heads = HEADS.getOrDefault(level, Collections.emptySet());
        for (FieldHeadBlockEntity head : heads) {
            if (head.covers(pos)) {
                return Optional.of(head);
            }
        }
        return Optional.empty();
    }

    /**
     * A rail changed: every head touching it, or standing right next to it on the same level,
     * refreshes.
     */
    public static void railChanged(Level level, BlockPos pos) {
        for (FieldHeadBlockEntity head : heads(level)) {
            if (concerns(head, pos)) {
                head.requestRefresh();
            }
        }
    }

    private static boolean concerns(FieldHeadBlockEntity head, BlockPos pos) {
        return head.touchesRail(pos)
                || head.getBlockPos().getY() == pos.getY() && head.getBlockPos().distManhattan(pos) == 1;
    }

    /**
     * A rail placed where no head is concerned: unless its field is too large, the field's rails
     * take on the joined corrosion stage of its members.
     */
    static void loosePlaced(Level level, BlockPos pos) {
        for (FieldHeadBlockEntity head : heads(level)) {
            if (concerns(head, pos)) {
                return; // A head already handles it.
            }
        }
        FieldGraph.Result<BlockPos> field = field(level, pos);
        // A capped field is left untouched, so only a partial prefix of it is never rewritten.
        if (field.tooLarge()) {
            return;
        }
        List<RailBlockEntity> members = new ArrayList<>(field.members().size());
        List<Integer> stages = new ArrayList<>(field.members().size());
        for (BlockPos rail : field.members()) {
            // Positions without a rail block entity add no stage and are not rewritten.
            if (level.getBlockEntity(rail) instanceof RailBlockEntity entity) {
                members.add(entity);
                stages.add(entity.corrosion());
            }
        }
        // When the joined stage comes out as -1, every rail keeps its own stage.
        int joined = FieldCorrosion.join(-1, stages);
        if (joined != -1) {
            members.forEach(member -> member.setCorrosion(joined));
        }
    }

    /**
     * A head went down: every other head that shares a rail with it, or stands next to one of its
     * rails, refreshes.
     */
    static void headRemoved(Level level, FieldHeadBlockEntity removed) {
        for (FieldHeadBlockEntity head : heads(level)) {
            // The removed head may still be in the index, so it is skipped by identity.
            if (head != removed && sharesField(head, removed)) {
                head.requestRefresh();
            }
        }
    }

    private static boolean sharesField(FieldHeadBlockEntity head, FieldHeadBlockEntity other) {
        for (BlockPos rail : other.rails()) {
            if (head.rails().contains(rail)) {
                return true;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // This also matches a head standing horizontally beside one of the other head's
                // rails.
                if (rail.relative(direction).equals(head.getBlockPos())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A chunk loaded: heads reaching into it refresh.
     */
    public static void chunkLoaded(Level level, ChunkPos chunk) {
        for (FieldHeadBlockEntity head : heads(level)) {
            if (head.reaches(chunk)) {
                head.requestRefresh();
            }
        }
    }

    /**
     * The contiguous block of farm rails containing {@code rail}, capped at the configured maximum
     * field size.
     */
    public static FieldGraph.Result<BlockPos> field(Level level, BlockPos rail) {
        // immutable() stops a mutable position from changing after it is stored in the member set.
        return FieldGraph.collect(rail.immutable(),
                current -> farmNeighbours(level, current),
                ShuttlesStatsManager.INSTANCE.fieldMaxRails());
    }

    /**
     * Loaded farm rails directly beside {@code rail} on the same level.
     */
    static List<BlockPos> farmNeighbours(Level level, BlockPos rail) {
        List<BlockPos> neighbours = new ArrayList<>(4);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = rail.relative(direction);
            // Unloaded positions count as no rail, so a field is cut at an unloaded chunk.
            // chunkLoaded later triggers a refresh.
            if (isFarmRail(level, next)) {
                neighbours.add(next);
            }
        }
        return neighbours;
    }

    static boolean isFarmRail(Level level, BlockPos pos) {
        // The load check comes first, so the block lookup never reaches into an unloaded chunk.
        return level.isLoaded(pos)
                && level.getBlockState(pos).getBlock() instanceof FarmRailBlock;
    }
}
