/*
 * Generates the shuttle garage block model: a hollow box of board walls open at the back below a
 * lintel, outer face planes that carry the front, side, top and back textures, and a straight rail
 * along the floor. garage sets every texture variable, then walls, frame and rail each append
 * elements to the same builder, and those elements refer to textures only through the #board,
 * #north, #south, #side, #top and #head variables. The back opening (x 2 to 14, below y 12) is
 * written as literals in both walls and frame, so the back planes leave the same gap as the walls.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.shuttles.rail.RailLook;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.Direction;

/**
 * The garage block models: board walls, outer texture planes, and the {@link RailLook} straight segment,
 * trimmed so it stays inside the walls.
 */
final class GarageModels {

    /**
     * Pixels by which the outer texture planes sit outside the 0 to 16 block cube, in front of the
     * wall faces at the boundary.
     */
    private static final float FRAME_OUT = 0.02f;
    /** How far the rail is kept off the walls. */
    private static final float RAIL_INSET = 0.05f;

    private GarageModels() {
    }

    /**
     * Builds and returns the model named model. front is used for the front plane and the
     * particle; the other textures are fixed, and board uses the wood placeholder.
     */
    static ModelFile garage(BlockStateProvider provider, String model, String front) {
        BlockModelBuilder builder = provider.models()
                .withExistingParent(model, "minecraft:block/block")
                .texture("particle", provider.modLoc("block/" + front))
                .texture("board", MaterialKind.WOOD.placeholder())
                .texture("north", provider.modLoc("block/" + front))
                .texture("south", provider.modLoc("block/shuttle_garage_back"))
                .texture("side", provider.modLoc("block/shuttle_garage_side"))
                .texture("top", provider.modLoc("block/shuttle_garage_top"))
                .texture("head", provider.modLoc("block/rail_head"));
        walls(builder);
        frame(builder);
        rail(builder);
        return builder;
    }

    /**
     * The walls in {@code board}; faces lying on the block's outer boundary cull in their own direction,
     * and the back wall leaves an opening between {@code l} and {@code r} below {@code top}.
     */
    private static void walls(BlockModelBuilder builder) {
        // Walls are one pixel thick. The north wall at z 0 to 1 spans the whole cube, and the west
        // and east walls run from z 1 to 16. The back wall at z 15 to 16 is split into a lintel
        // above top and two jambs beside the opening.
        float l = 2;
        float r = 14;
        float top = 12;
        board(builder, 0, 0, 0, 16, 16, 1,
                EnumSet.of(Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN, Direction.WEST, Direction.EAST));
        board(builder, 0, 0, 1, 1, 16, 16,
                EnumSet.of(Direction.WEST, Direction.EAST, Direction.UP, Direction.DOWN, Direction.SOUTH));
        board(builder, 15, 0, 1, 16, 16, 16,
                EnumSet.of(Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN, Direction.SOUTH));
        // Ceiling slab inside the walls. Only its top and underside are emitted, because its other
        // four faces touch walls.
        board(builder, 1, top, 1, 15, 16, 15, EnumSet.of(Direction.UP, Direction.DOWN));
        board(builder, 1, top, 15, 15, 16, 16, EnumSet.of(Direction.SOUTH, Direction.UP, Direction.DOWN));
        // Example: for this jamb from x 1 to 2, SOUTH (z2 = 16) and DOWN (y1 = 0) lie on the
        // boundary and cull. NORTH and EAST face into the garage or the opening and get no
        // cullface.
        board(builder, 1, 0, 15, l, top, 16,
                EnumSet.of(Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.DOWN));
        board(builder, r, 0, 15, 15, top, 16,
                EnumSet.of(Direction.SOUTH, Direction.NORTH, Direction.WEST, Direction.DOWN));
        // Zero-height floor planes at y 0 with only a DOWN face, culled against the block below.
        // The second plane closes the floor under the opening between the jambs.
        board(builder, 1, 0, 1, 15, 0, 15, EnumSet.of(Direction.DOWN));
        board(builder, l, 0, 15, r, 0, 16, EnumSet.of(Direction.DOWN));
    }

    /**
     * Adds one element with a #board face for each listed direction. Unlisted directions get no
     * face at all, which is how hidden inner faces are left out.
     */
    private static void board(
            BlockModelBuilder builder,
            float x1, float y1, float z1, float x2, float y2, float z2,
            Set<Direction> faces) {
        ModelBuilder.ElementBuilder element = builder.element().from(x1, y1, z1).to(x2, y2, z2);
        for (Direction side : faces) {
            ModelBuilder.ElementBuilder.FaceBuilder face = element.face(side).texture("#board");
            if (onOutside(side, x1, y1, z1, x2, y2, z2)) {
                face.cullface(side);
            }
            face.end();
        }
        element.end();
    }

    /**
     * True when that face lies on the cube's boundary, at coordinate 0 or 16. The switch covers
     * all six directions.
     */
    private static boolean onOutside(Direction side, float x1, float y1, float z1, float x2, float y2, float z2) {
        return switch (side) {
            case DOWN -> y1 == 0;
            case UP -> y2 == 16;
            case NORTH -> z1 == 0;
            case SOUTH -> z2 == 16;
            case WEST -> x1 == 0;
            case EAST -> x2 == 16;
        };
    }

    /** The outer texture planes, nudged {@value #FRAME_OUT} pixels out past the walls. */
    private static void frame(BlockModelBuilder builder) {
        float o = FRAME_OUT;
        plane(builder, Direction.NORTH, "#north", -o, -o, -o, 16 + o, 16 + o, -o);
        plane(builder, Direction.WEST, "#side", -o, -o, -o, -o, 16 + o, 16 + o);
        plane(builder, Direction.EAST, "#side", 16 + o, -o, -o, 16 + o, 16 + o, 16 + o);
        plane(builder, Direction.UP, "#top", -o, 16 + o, -o, 16 + o, 16 + o, 16 + o);
        plane(builder, Direction.DOWN, "#top", -o, -o, -o, 16 + o, -o, 16 + o);
        float l = 2;
        float r = 14;
        float top = 12;
        // The back is drawn in three pieces: the strip above top and the two strips outside l and
        // r. Together they leave the same opening as the back wall.
        plane(builder, Direction.SOUTH, "#south", -o, top, 16 + o, 16 + o, 16 + o, 16 + o);
        plane(builder, Direction.SOUTH, "#south", -o, -o, 16 + o, l, top, 16 + o);
        plane(builder, Direction.SOUTH, "#south", r, -o, 16 + o, 16 + o, top, 16 + o);
    }

    /**
     * Adds a single-face element culled in its own direction. Its UVs are taken from its position,
     * so each plane shows the matching part of its texture.
     */
    private static void plane(
            BlockModelBuilder builder, Direction side, String texture,
            float x1, float y1, float z1, float x2, float y2, float z2) {
        // Texture v runs downward, so y is flipped as 16 - y. NORTH and EAST also reverse the
        // horizontal axis. Example: the left back strip from x -0.02 to 2 and y -0.02 to 12 gives
        // {-0.02, 4, 2, 16.02}.
        float[] uv = switch (side) {
            case NORTH -> new float[] { 16 - x2, 16 - y2, 16 - x1, 16 - y1 };
            case SOUTH -> new float[] { x1, 16 - y2, x2, 16 - y1 };
            case WEST -> new float[] { z1, 16 - y2, z2, 16 - y1 };
            case EAST -> new float[] { 16 - z2, 16 - y2, 16 - z1, 16 - y1 };
            case UP -> new float[] { x1, z1, x2, z2 };
            case DOWN -> new float[] { x1, 16 - z2, x2, 16 - z1 };
        };
        // The FRAME_OUT overhang pushes UVs just past 0 or 16. Clamping turns the example above
        // into {0, 4, 2, 16}.
        for (int i = 0; i < uv.length; i++) {
            uv[i] = Math.clamp(uv[i], 0f, 16f);
        }
        builder.element()
                .from(x1, y1, z1).to(x2, y2, z2)
                .face(side).texture(texture).uvs(uv[0], uv[1], uv[2], uv[3]).cullface(side).end()
                .end();
    }

    /**
     * The straight rail from {@link RailLook}: sleepers in {@code board}, the rest in {@code head}, kept
     * {@value #RAIL_INSET} pixels off the walls.
     */
    private static void rail(BlockModelBuilder builder) {
        // RailLook box coordinates are used directly as model pixels. Every box starts at least
        // RAIL_INSET past the north wall, so z0 is raised to at least 1.05.
        for (RailLook.Box box : RailLook.boxes(RailLook.Piece.STRAIGHT)) {
            float x1 = (float) box.x0();
            float x2 = (float) box.x1();
            float z1 = (float) Math.max(box.z0(), 1 + RAIL_INSET);
            float z2 = (float) box.z1();
            boolean ties = box.part() == RailLook.Part.SLEEPER;
            // Sleepers are also trimmed to x 1.05 to 14.95 and end at z 14.95, clear of the side
            // and back walls. Other parts keep their x range and far end.
            if (ties) {
                x1 = Math.max(x1, 1 + RAIL_INSET);
                x2 = Math.min(x2, 15 - RAIL_INSET);
                z2 = Math.min(z2, 15 - RAIL_INSET);
            }
            ModelBuilder<BlockModelBuilder>.ElementBuilder element = builder.element()
                    .from(x1, (float) box.y0(), z1).to(x2, (float) box.y1(), z2);
            String texture = ties ? "#board" : "#head";
            // Underside faces are omitted, so rail boxes show only their top and sides.
            element.allFacesExcept((side, face) -> face.texture(texture), Set.of(Direction.DOWN));
            element.end();
        }
    }
}
