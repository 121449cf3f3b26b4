package io.github.velvonor.mc.servus.foundation.machine;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block shapes built from pixel boxes ({@code float[min x, min y, min z, max x, max y, max z]}),
 * the same boxes the models are made of. Parts are authored facing north and turned into the
 * block's facing by whole quarter-turns ({@link PixelBoxes}).
 */
public final class PartShapes {

    private PartShapes() { }

    /** One pixel box as a shape, unturned. */
    public static VoxelShape box(float[] box) {
        return Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /** All parts, each turned from north into {@code facing}, joined into one shape. */
    public static VoxelShape shapeOf(float[][] parts, Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (float[] part : parts) {
            shape = Shapes.or(shape, box(PixelBoxes.rotated(part, quarters(facing))));
        }
        return shape;
    }

    /**
     * Clockwise quarter-turns (seen from above) from north to {@code facing}: north 0, east 1,
     * south 2, west 3. The same turn the block models take as their Y rotation.
     */
    public static int quarters(Direction facing) {
        // toYRot() is 180 for north, 270 for east, 0 for south and 90 for west.
        return ((int) facing.toYRot() + 180) % 360 / 90;
    }
}
