package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.client.LiveBlockEntityRenderer;
import io.github.velvonor.mc.servus.foundation.client.ModelPoses;
import io.github.velvonor.mc.servus.foundation.client.RecordedGeometry;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.material.client.MaterialTextures;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlock;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailLook;
import io.github.velvonor.mc.servus.shuttles.shuttle.Flaps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Renders a whole elevator column from its base block: a flap deck on every floor with rail,
 * and the car at its current height.
 */
public class ElevatorRenderer extends LiveBlockEntityRenderer<ElevatorBlockEntity> {

    private static final Identifier FRAME = Identifier.fromNamespaceAndPath("servus_shuttles", "block/elevator");

    /** Sprites per rail part: index 0 for rail heads, index 1 for sleepers. */
    private static final Identifier[] RAIL = {
        Identifier.fromNamespaceAndPath("servus_shuttles", "block/rail_head"),
        Identifier.withDefaultNamespace("block/oak_planks")};

    /** The hatch opening in block pixels: x0, z0, x1, z1. */
    private static final float[] INNER = {2f, 2f, 14f, 14f};

    public ElevatorRenderer(BlockEntityRendererProvider.Context context) {}

    public boolean shouldRenderOffScreen() {
        return true; // the car can rise out of this block's frustum
    }

    @Override
    public AABB getRenderBoundingBox(ElevatorBlockEntity segment) {
        BlockPos pos = segment.getBlockPos();
        // Spans the whole column, at least one block, and one block when there is no level.
        int height = segment.getLevel() == null ? 1 : Math.max(1, column(segment.getLevel(), pos).size());
        return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + height, pos.getZ() + 1);
    }

    @Override
    protected void render(ElevatorBlockEntity segment, float partialTick, PoseStack poseStack,
            SubmitNodeCollector collector, int packedLight) {
        Level level = segment.getLevel();
        BlockState own = segment.getBlockState();
        if (level == null || !(own.getBlock() instanceof ElevatorBlock) || own.getValue(ConnectableBlock.DOWN)) {
            return; // only column bases render, so the whole column is drawn exactly once
        }
        BlockPos bottom = segment.getBlockPos();
        List<BlockState> floors = column(level, bottom);
        if (floors.isEmpty()) {
            return;
        }
        double carY = carY(segment, level.getGameTime() + partialTick) - bottom.getY();
        // This also keeps the rounded index below in range for floors.get. With three floors and
        // the lift six blocks above the base, carY becomes 2.
        carY = Math.max(0, Math.min(floors.size() - 1, carY)); // keep the car within the column

        TextureAtlas blocks = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        TextureAtlasSprite[] rail = new TextureAtlasSprite[RAIL.length];
        for (int i = 0; i < RAIL.length; i++) {
            rail[i] = blocks.getSprite(RAIL[i]);
        }
        // Geometry is recorded first and submitted in one go at the end.
        RecordedGeometry buffer = new RecordedGeometry();
        // No geometry is drawn with light 0, because every draw below goes through a lit() copy.
        Brush brush = new Brush(poseStack, buffer, blocks.getSprite(FRAME), rail, 0,
            OverlayTexture.NO_OVERLAY);

        for (int floor = 0; floor < floors.size(); floor++) {
            BlockState state = floors.get(floor);
            if (!hasRail(state)) {
                continue;
            }
            // Light and sleeper wood are sampled per floor, at that floor's own block.
            Brush lit = brush.lit(LevelRenderer.getLightCoords(level, bottom.above(floor)))
                .wood(woodAt(level, bottom.above(floor)));
            float angle = (float) Flaps.angle(carY, floor);
            boolean ground = floor == 0;
            ModelPoses.translated(poseStack, 0, floor, 0, () -> {
                if (ground) {
                    // The ground floor has no flaps: its rail inside the hatch is drawn only while
                    // the angle is below 90.
                    groundRail(lit, state, angle < 90f);
                } else {
                    deck(lit, state, angle);
                }
            });
        }

        // The car's light, wood and rail come from the floor it is closest to; 1.5 rounds up to 2.
        int nearest = (int) Math.round(carY);
        Brush lit = brush.lit(LevelRenderer.getLightCoords(level, bottom.above(nearest)))
            .wood(woodAt(level, bottom.above(nearest)));
        ModelPoses.translated(poseStack, 0, (float) carY, 0, () -> car(lit, floors.get(nearest)));
        buffer.submit(collector, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
    }

    /** The sleeper wood of the segment at {@code pos}, or the default wood. */
    private static Identifier woodAt(Level level, BlockPos pos) {
        // A missing or different block entity falls back to the default wood.
        return level.getBlockEntity(pos) instanceof ElevatorBlockEntity segment
                ? segment.materialSlot().material()
                : MaterialKind.WOOD.defaultBlock();
    }

    /** Bottom-up list of the consecutive elevator blocks starting at the base. */
    private static List<BlockState> column(Level level, BlockPos bottom) {
        List<BlockState> floors = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = bottom.mutable();
        BlockState state = level.getBlockState(cursor);
        // Stops at the first non-elevator block, so the list is empty when the base itself isn't
        // one.
        while (state.getBlock() instanceof ElevatorBlock) {
            floors.add(state);
            cursor.move(0, 1, 0);
            state = level.getBlockState(cursor);
        }
        return floors;
    }

    /** The car's world height: the live lift at this base position, else the stored lift height,
     *  else the base itself. */
    private static double carY(ElevatorBlockEntity segment, double time) {
        ClientLifts.Lift lift = ClientLifts.lift(segment.getBlockPos());
        if (lift != null) {
            return lift.yAt(time);
        }
        // NaN marks that no lift height is stored.
        return Float.isNaN(segment.liftY()) ? segment.getBlockPos().getY() : segment.liftY();
    }

    private static boolean hasRail(BlockState state) {
        return state.getValue(ConnectableBlock.NORTH) || state.getValue(ConnectableBlock.SOUTH)
                || state.getValue(ConnectableBlock.WEST) || state.getValue(ConnectableBlock.EAST);
    }

    /**
     * Ordered north, south, west, east to match Edge's ordinals, since deck indexes it by
     * edge.ordinal().
     */
    private static boolean[] arms(BlockState state) {
        return new boolean[] {
            state.getValue(ConnectableBlock.NORTH), state.getValue(ConnectableBlock.SOUTH),
            state.getValue(ConnectableBlock.WEST), state.getValue(ConnectableBlock.EAST)};
    }

    /** A rail box together with the rotation of its placement. */
    private record Piece(RailLook.Box box, int rotation) {

        float[] area() {
            return new float[] {(float) box.x0(), (float) box.z0(), (float) box.x1(), (float) box.z1()};
        }

        /** This part, confined to {@code part} — the caller proves it intersects. */
        Piece within(float[] part) {
            // Only x and z change; part, height and rotation carry over.
            return new Piece(new RailLook.Box(box.part(), part[0], box.y0(), part[1], part[2], box.y1(), part[3]),
                    rotation);
        }
    }

    /** The rail boxes for this state's arms, with sleepers clipped to the hatch. */
    private static List<Piece> railPieces(BlockState state) {
        List<Piece> pieces = new ArrayList<>();
        boolean[] arms = arms(state);
        // RailLook.of is passed the arms in north, east, south, west order, not the array's north,
        // south, west, east.
        RailLook.Placed placed = RailLook.of(arms[0], arms[3], arms[1], arms[2]);
        for (RailLook.Box box : RailLook.boxes(placed)) {
            Piece piece = new Piece(box, placed.rotation());
            if (box.part() == RailLook.Part.SLEEPER) {
                // Sleepers are cut to the hatch up front, so stubs() finds nothing of them outside
                // it and only rail heads show there.
                float[] inside = clip(piece.area(), INNER);
                if (inside == null) {
                    continue; // sleeper lies wholly outside the hatch
                }
                piece = piece.within(inside);
            }
            pieces.add(piece);
        }
        return pieces;
    }

    /** The bottom floor: the stubs outside the hatch always, the rail inside it only when
     *  {@code carAway}. */
    private static void groundRail(Brush brush, BlockState state, boolean carAway) {
        List<Piece> pieces = railPieces(state);
        stubs(brush, pieces);
        if (carAway) {
            clipped(brush, pieces, INNER);
        }
    }

    /** Draws everything of {@code pieces} inside {@code area}. */
    private static void clipped(Brush brush, List<Piece> pieces, float[] area) {
        for (Piece piece : pieces) {
            float[] part = clip(piece.area(), area);
            if (part != null) {
                railBox(brush, piece.within(part));
            }
        }
    }

    /** An upper floor: flaps over the hatch, laid out by the rail's arms, plus the stubs outside it. */
    private static void deck(Brush brush, BlockState state, float angle) {
        boolean[] arms = arms(state);
        List<Piece> pieces = railPieces(state);
        if (!arms[0] && !arms[1]) {
            // No north or south arm: two flaps hinged on the north and south edges.
            flap(brush, pieces, new float[] {2f, 2f, 14f, 8f}, Edge.NORTH, angle);
            flap(brush, pieces, new float[] {2f, 8f, 14f, 14f}, Edge.SOUTH, angle);
        } else if (arms[2] || arms[3]) {
            // Arms on both axes: one flap hinged on the first edge without an arm, or four
            // shrinking quarters when every edge has one.
            Edge free = null;
            // Edges are tried in north, south, west, east order. With arms on north, east and
            // west, the flap hinges on the south edge.
            for (Edge edge : Edge.values()) {
                if (!arms[edge.ordinal()]) {
                    free = edge;
                    break;
                }
            }
            if (free != null) {
                flap(brush, pieces, new float[] {2f, 2f, 14f, 14f}, free, angle);
            } else {
                quarters(brush, pieces, angle);
            }
        } else {
            // Only north/south arms: two flaps hinged on the west and east edges.
            flap(brush, pieces, new float[] {2f, 2f, 8f, 14f}, Edge.WEST, angle);
            flap(brush, pieces, new float[] {8f, 2f, 14f, 14f}, Edge.EAST, angle);
        }
        stubs(brush, pieces);
    }

    /** Draws the parts of each piece that lie outside the hatch. */
    private static void stubs(Brush brush, List<Piece> pieces) {
        for (Piece piece : pieces) {
            for (float[] stub : outside(piece.area(), INNER)) {
                railBox(brush, piece.within(stub));
            }
        }
    }

    /** A hinge bar on the {@code hinge} edge, and a plate over {@code area} turned about that edge
     *  by {@code angle}. */
    private static void flap(Brush brush, List<Piece> pieces, float[] area, Edge hinge, float angle) {
        switch (hinge) {
            // Hinge bars and plates are one pixel thick, from y -1 to 0. The bars run between the
            // block edge and the hatch edge at 2 or 14.
            case NORTH -> box(brush, brush.frame(), 2, -1, 0.5f, 14, 0, 1.5f);
            case SOUTH -> box(brush, brush.frame(), 2, -1, 14.5f, 14, 0, 15.5f);
            case WEST -> box(brush, brush.frame(), 0.5f, -1, 2, 1.5f, 0, 14);
            case EAST -> box(brush, brush.frame(), 14.5f, -1, 2, 15.5f, 0, 14);
            default -> { }
        }
        Runnable plate = () -> plate(brush, pieces, area);
        var stack = brush.poseStack();
        switch (hinge) {
            // Each pivot lies on the plate's hinge edge at its underside, y -1. Opposite hinges
            // turn with opposite signs, so the two plates of a pair mirror each other.
            case NORTH -> ModelPoses.rotateAbout(stack, 0, -1, area[1], Axis.XP, -angle, plate);
            case SOUTH -> ModelPoses.rotateAbout(stack, 0, -1, area[3], Axis.XP, angle, plate);
            case WEST -> ModelPoses.rotateAbout(stack, area[0], -1, 0, Axis.ZP, angle, plate);
            case EAST -> ModelPoses.rotateAbout(stack, area[2], -1, 0, Axis.ZP, -angle, plate);
            default -> { }
        }
    }

    /** A hatch without a free edge: four quarter plates shrinking toward the hatch corners as the
     *  angle grows, gone once it reaches ninety degrees. */
    private static void quarters(Brush brush, List<Piece> pieces, float angle) {
        // At 45 degrees each quarter is drawn at half size. From 89.1 degrees the scale is at most
        // 0.01 and nothing is drawn.
        float scale = 1f - angle / 90f;
        if (scale <= 0.01f) {
            return;
        }
        final float[][] areas = {
            {2, 2, 8, 8}, {8, 2, 14, 8}, {2, 8, 8, 14}, {8, 8, 14, 14}};
        final float[][] corners = {{2, 2}, {14, 2}, {2, 14}, {14, 14}}; // the hatch's corners
        var stack = brush.poseStack();
        for (int i = 0; i < 4; i++) {
            stack.pushPose();
            // Corners are in pixels but the stack translates in blocks, hence /16. Translating,
            // scaling and translating back keeps each corner fixed while its quarter shrinks, and
            // y stays unscaled so plates keep their thickness.
            float cx = corners[i][0] / 16f, cz = corners[i][1] / 16f;
            stack.translate(cx, 0, cz);
            stack.scale(scale, 1, scale);
            stack.translate(-cx, 0, -cz);
            plate(brush, pieces, areas[i]);
            stack.popPose();
        }
    }

    /** A plate over {@code hole} with the rail parts that lie on it. */
    private static void plate(Brush brush, List<Piece> pieces, float[] hole) {
        box(brush, brush.frame(), hole[0], -1, hole[1], hole[2], 0, hole[3]);
        clipped(brush, pieces, hole);
    }

    /** The car: a floor pad, four corner sleeves, and the floor's rail inside the hatch. */
    private static void car(Brush brush, BlockState floor) {
        box(brush, brush.frame(), 2, -2, 2, 14, -0.1f, 14);
        // Each sleeve is 3.25 pixels square, spanning -0.25..3 and 13..16.25, a quarter pixel past
        // the block on each side.
        float[][] sleeves = {{-0.25f, -0.25f}, {13f, -0.25f}, {-0.25f, 13f}, {13f, 13f}};
        for (float[] sleeve : sleeves) {
            box(brush, brush.frame(), sleeve[0], -3, sleeve[1], sleeve[0] + 3.25f, 2, sleeve[1] + 3.25f);
        }
        clipped(brush, railPieces(floor), INNER);
    }

    /** {@code a} ∩ {@code b}, or null when they share no area. */
    private static float[] clip(float[] a, float[] b) {
        float x0 = Math.max(a[0], b[0]), z0 = Math.max(a[1], b[1]);
        float x1 = Math.min(a[2], b[2]), z1 = Math.min(a[3], b[3]);
        // Touching edges share no area: {0, 0, 2, 16} against the hatch gives x0 = x1 = 2 and so
        // null.
        return x0 < x1 && z0 < z1 ? new float[] {x0, z0, x1, z1} : null;
    }

    /** The up-to-four strips of {@code a} left outside {@code hole} — two full-depth sides, then the
     *  gaps between them. */
    private static List<float[]> outside(float[] a, float[] hole) {
        List<float[]> parts = new ArrayList<>();
        // The west and east strips take a's full depth, and the north and south ones only span the
        // x overlap with the hole, so no corner is counted twice. For a = {0, 6, 16, 10} against
        // the hatch only {0, 6, 2, 10} and {14, 6, 16, 10} remain. An a wholly inside the hole
        // gives an empty list.
        addIfAny(parts, a[0], a[1], Math.min(a[2], hole[0]), a[3]);
        addIfAny(parts, Math.max(a[0], hole[2]), a[1], a[2], a[3]);
        float x0 = Math.max(a[0], hole[0]), x1 = Math.min(a[2], hole[2]);
        addIfAny(parts, x0, a[1], x1, Math.min(a[3], hole[1]));
        addIfAny(parts, x0, Math.max(a[1], hole[3]), x1, a[3]);
        return parts;
    }

    private static void addIfAny(List<float[]> parts, float x0, float z0, float x1, float z1) {
        if (x0 < x1 && z0 < z1) {
            parts.add(new float[] {x0, z0, x1, z1});
        }
    }

    /** A rail part: the four sides and the bottom, then the top face with its UVs turned by the
     *  piece's rotation. */
    private static void railBox(Brush brush, Piece piece) {
        var sprite = brush.rail()[piece.box().part() == RailLook.Part.SLEEPER ? 1 : 0];
        float[] a = piece.area();
        float y0 = (float) piece.box().y0(), y1 = (float) piece.box().y1();
        sidesAndBottom(brush, sprite, a[0], y0, a[1], a[2], y1, a[3]);
        var pose = brush.poseStack().last();
        // This uses the same corner order as the top face in box(). The UVs follow each corner's
        // pixel position, turned with the piece, so clipped pieces of one part keep continuous
        // texture.
        for (float[] corner : new float[][] {{a[0], a[1]}, {a[0], a[3]}, {a[2], a[3]}, {a[2], a[1]}}) {
            float[] uv = turnedUv(piece.rotation(), corner[0], corner[1]);
            vertex(brush, pose, corner[0], y1, corner[1], sprite.getU(uv[0] / 16), sprite.getV(uv[1] / 16),
                0, 1, 0);
        }
    }

    /** The texture pixel shown at body corner (x, z) for a part placed with {@code rotation}. */
    private static float[] turnedUv(int rotation, float x, float z) {
        // At 90, corner (2, 14) shows pixel (14, 14) and (14, 2) shows (2, 2). Any rotation other
        // than 90, 180 or 270 is left unturned.
        return switch (rotation) {
            case 90 -> new float[] {z, 16 - x};
            case 180 -> new float[] {16 - x, 16 - z};
            case 270 -> new float[] {16 - z, x};
            default -> new float[] {x, z};
        };
    }

    private static void box(Brush brush, TextureAtlasSprite sprite, float x0, float y0, float z0,
                            float x1, float y1, float z1) {
        sidesAndBottom(brush, sprite, x0, y0, z0, x1, y1, z1);
        face(brush, brush.poseStack().last(), sprite, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1,
            x1, y1, z0, x0, z0, x1, z1);
    }

    /** Everything of a box but the top face — the part shared by full boxes and the rail parts. */
    private static void sidesAndBottom(Brush brush, TextureAtlasSprite sprite, float x0, float y0,
                                       float z0, float x1, float y1, float z1) {
        var pose = brush.poseStack().last();
        // Side faces take v from the height within a block's pixel span, shifted by whole blocks
        // so parts below y 0 still map into 0..16. A box from -1 to 0 gets shift -16 and v 0..1,
        // and one from 2 to 4 gets v 12..14. The sleeves' -3..2 gives v -2..3, and face clamps the
        // -2 to 0.
        float shift = (float) Math.floor(y0 / 16) * 16;
        float v0 = 16 - (y1 - shift), v1 = 16 - (y0 - shift);
        face(brush, pose, sprite, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, x0, z0, x1, z1);
        face(brush, pose, sprite, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, v0, x1, v1);
        face(brush, pose, sprite, 0, 0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, v0, x0, v1);
        face(brush, pose, sprite, -1, 0, 0, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, z1, v0, z0, v1);
        face(brush, pose, sprite, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, z0, v0, z1, v1);
    }

    /** One quad; {@code (u0, v0, u1, v1)} in block pixels (0..16), clamped to the sprite. */
    private static void face(Brush brush, PoseStack.Pose pose, TextureAtlasSprite sprite, float nx,
                             float ny, float nz, float ax, float ay, float az, float bx, float by,
                             float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1) {
        // Geometry reaching past the block, such as the car sleeves at -0.25 and 16.25, would
        // otherwise sample outside the sprite into its atlas neighbours.
        float su0 = sprite.getU(Math.clamp(u0 / 16, 0, 1));
        float su1 = sprite.getU(Math.clamp(u1 / 16, 0, 1));
        float sv0 = sprite.getV(Math.clamp(v0 / 16, 0, 1));
        float sv1 = sprite.getV(Math.clamp(v1 / 16, 0, 1));
        // Vertex a takes v1 and b takes v0, so on side faces the box's lower edge gets the
        // texture's lower row and the texture stays upright.
        vertex(brush, pose, ax, ay, az, su0, sv1, nx, ny, nz);
        vertex(brush, pose, bx, by, bz, su0, sv0, nx, ny, nz);
        vertex(brush, pose, cx, cy, cz, su1, sv0, nx, ny, nz);
        vertex(brush, pose, dx, dy, dz, su1, sv1, nx, ny, nz);
    }

    private static void vertex(Brush brush, PoseStack.Pose pose, float x, float y, float z, float u,
                               float v, float nx, float ny, float nz) {
        // Coordinates are block pixels up to here, and dividing by 16 turns them into the pose's
        // block units. Opaque white leaves the texture colour unchanged.
        brush.buffer().addVertex(pose, x / 16, y / 16, z / 16).setColor(0xFFFFFFFF).setUv(u, v)
            .setOverlay(brush.overlay()).setLight(brush.light()).setNormal(pose, nx, ny, nz);
    }

    /** The constants a run of {@link #face face} calls shares; {@link #lit} is the per-floor step. */
    private record Brush(PoseStack poseStack, VertexConsumer buffer, TextureAtlasSprite frame,
                         TextureAtlasSprite[] rail, int light, int overlay) {

        Brush lit(int newLight) {
            return new Brush(poseStack, buffer, frame, rail, newLight, overlay);
        }

        /** The same brush with {@code wood} as the sleeper sprite. */
        Brush wood(Identifier wood) {
            // Cloned because every floor derives its brush from the same base brush; writing into
            // the shared array would carry one floor's wood into the next.
            var sprites = rail.clone();
            sprites[1] = MaterialTextures.spriteOf(wood);
            return new Brush(poseStack, buffer, frame, sprites, light, overlay);
        }
    }

    private enum Edge {
        NORTH, SOUTH, WEST, EAST
    }
}
