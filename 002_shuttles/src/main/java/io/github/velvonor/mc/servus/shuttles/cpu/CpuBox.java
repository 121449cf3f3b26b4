package io.github.velvonor.mc.servus.shuttles.cpu;

import java.util.Set;

/**
 * The geometric verdict on a set of adjacent CPU casings: whether they form one rectangular box, and if not, why.
 * A pure function of coordinates.
 */
public final class CpuBox {

    public enum Reason {
        /** Over the configured block cap. */
        TOO_BIG("too_big"),
        /** Empty, or smaller than 2 in some axis. */
        TOO_SMALL("too_small"),
        /** The bounding box's corners are not all casings. */
        NOT_A_BOX("not_a_box"),
        /** A position inside the box holds no casing. */
        GAP("gap"),
        /** Every block of the box is a buffer block. */
        NO_CPU_BLOCK("no_cpu_block");

        private final String id;

        Reason(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * @param corner       the lowest corner
     * @param size         the box's dimensions
     * @param cpuBlocks    how many of its blocks are not buffer blocks
     * @param bufferBlocks how many are buffer blocks
     */
    public record Box(CpuShape.Vec corner, CpuShape.Vec size, int cpuBlocks, int bufferBlocks) {

        public int blocks() {
            return size.x() * size.y() * size.z();
        }

        /** What a block placed at {@code offset} inside this box is — see {@link CpuShape#part}. */
        public int part(CpuShape.Vec offset) {
            return CpuBox.part(offset, size);
        }
    }

    public record Result(Box box, Reason reason, CpuShape.Vec gap) {

        public boolean formed() {
            return box != null;
        }

        static Result of(Box box) {
            return new Result(box, null, null);
        }

        static Result failed(Reason reason) {
            return new Result(null, reason, null);
        }
    }

    private CpuBox() {
    }

    /**
     * @param joined    positions of every casing reachable from the one that initiated
     * @param cpuBlocks the non-buffer blocks among them
     */
    public static Result check(Set<CpuShape.Vec> joined, Set<CpuShape.Vec> cpuBlocks, int maxBlocks) {
        // Size is judged before shape, so a cluster over the cap is TOO_BIG whatever its geometry.
        if (joined.size() > maxBlocks) return Result.failed(Reason.TOO_BIG);
        // An empty set is rejected before the min/max scan, which would otherwise leave the
        // extremes at their sentinel values.
        if (joined.isEmpty()) return Result.failed(Reason.TOO_SMALL);

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (CpuShape.Vec at : joined) {
            minX = Math.min(minX, at.x());
            minY = Math.min(minY, at.y());
            minZ = Math.min(minZ, at.z());
            maxX = Math.max(maxX, at.x());
            maxY = Math.max(maxY, at.y());
            maxZ = Math.max(maxZ, at.z());
        }

        CpuShape.Vec corner = new CpuShape.Vec(minX, minY, minZ);
        CpuShape.Vec size = new CpuShape.Vec(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        // Flat or line-shaped clusters fail here. For example, 3x1x4 is rejected because y is 1.
        if (size.x() < 2 || size.y() < 2 || size.z() < 2) return Result.failed(Reason.TOO_SMALL);

        // the corners are checked first, before the whole box is walked for gaps
        for (int x : new int[]{minX, maxX}) {
            for (int y : new int[]{minY, maxY}) {
                for (int z : new int[]{minZ, maxZ}) {
                    if (!joined.contains(new CpuShape.Vec(x, y, z))) return Result.failed(Reason.NOT_A_BOX);
                }
            }
        }

        // The scan runs y, then z, then x, so the reported gap is the first hole in that order.
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    CpuShape.Vec at = new CpuShape.Vec(x, y, z);
                    if (!joined.contains(at)) return new Result(null, Reason.GAP, at);
                }
            }
        }

        int cpus = 0;
        // Only members of joined are counted, so stray entries in cpuBlocks are ignored.
        for (CpuShape.Vec at : joined) {
            if (cpuBlocks.contains(at)) cpus++;
        }
        if (cpus == 0) return Result.failed(Reason.NO_CPU_BLOCK);

        // Every other block is a buffer block. For example, a 2x2x2 box with 3 buffer blocks gives
        // 5 cpu and 3 buffer.
        return Result.of(new Box(corner, size, cpus, joined.size() - cpus));
    }

    /**
     * Where along one side of length {@code size} a block standing at {@code offset} sits: 0 at the start,
     * 2 at the end, 1 in between.
     */
    public static int placeClass(int offset, int size) {
        // The offset must lie in [0, size), or this throws.
        if (offset < 0 || offset >= size) {
            throw new IllegalArgumentException("Offset " + offset + " outside a side of " + size);
        }
        if (offset == 0) return 0;
        // A side of length 2 only yields 0 and 2. Class 1 needs a length of at least 3.
        return offset == size - 1 ? 2 : 1;
    }

    /** The part of the block standing at {@code offset} inside a box of {@code size}. */
    public static int part(CpuShape.Vec offset, CpuShape.Vec size) {
        // Each class is 0–2, giving 27 combinations, the same count as PART's range of 0–26.
        return CpuShape.part(
                placeClass(offset.x(), size.x()),
                placeClass(offset.y(), size.y()),
                placeClass(offset.z(), size.z()));
    }
}
