package io.github.velvonor.mc.servus.shuttles.cpu;

/**
 * The CPU's footprint: a 3x3x3 cube of parts.
 */
public final class CpuShape {

    /** The cube's edge length. */
    public static final int SIZE = 3;

    /** The number of parts. */
    public static final int PARTS = SIZE * SIZE * SIZE;

    /** A part's offset; parts are numbered x fastest, then z, then y. */
    public record Vec(int x, int y, int z) {}

    private CpuShape() {}

    /** The offset of a part, all components in 0 to 2. */
    public static Vec offset(int part) {
        // Valid parts are 0 to 26.
        if (part < 0 || part >= PARTS) {
            throw new IllegalArgumentException("No CPU part " + part);
        }
        // Part 14 gives x = 14 % 3 = 2, y = 14 / 9 = 1, z = (14 / 3) % 3 = 1, so (2, 1, 1).
        return new Vec(part % SIZE, part / (SIZE * SIZE), (part / SIZE) % SIZE);
    }

    /** The part index for offset components each in 0 to 2. */
    public static int part(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= SIZE || y >= SIZE || z >= SIZE) {
            throw new IllegalArgumentException("Place class outside 0 to " + (SIZE - 1) + ": " + x + "," + y + "," + z);
        }
        // This is the inverse of offset. (2, 1, 1) gives 2 + 3 + 9 = 14.
        return x + SIZE * z + SIZE * SIZE * y;
    }
}
