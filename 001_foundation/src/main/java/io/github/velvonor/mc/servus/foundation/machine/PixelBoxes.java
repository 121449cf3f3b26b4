package io.github.velvonor.mc.servus.foundation.machine;

/**
 * Pixel boxes ({@code float[min x, min y, min z, max x, max y, max z]}, 16ths of a block) for model
 * geometry that repeats under quarter-turns.
 */
public final class PixelBoxes {

    private PixelBoxes() { }

    /** Rotate a whole pixel box around the block centre by the given number of quarter-turns. */
    public static float[] rotated(float[] box, int quarters) {
        float minX = box[0], minZ = box[2], maxX = box[3], maxZ = box[5];
        // floorMod makes negative turns wrap: -1 turns equals 3.
        for (int i = 0; i < Math.floorMod(quarters, 4); i++) {
            // One quarter-turn maps x to 16 - z and z to x; min and max trade places so min stays
            // below max. Example: x 2..4, z 0..16 becomes x 0..16, z 2..4.
            float nMinX = 16f - maxZ, nMaxX = 16f - minZ;
            minZ = minX; maxZ = maxX; minX = nMinX; maxX = nMaxX;
        }
        return new float[] {minX, box[1], minZ, maxX, box[4], maxZ};
    }

    /** Rotate a single pixel coordinate around the block centre (horizontal axes: x, z). */
    public static float[] rotatedPoint(float x, float z, int quarters) {
        for (int i = 0; i < Math.floorMod(quarters, 4); i++) {
            // Example: (2, 5) after one turn is (11, 2).
            float nx = 16f - z;
            z = x;
            x = nx;
        }
        return new float[] {x, z};
    }
}
