/*
 * Generates the block models, blockstates and item models for the sink multiblock and the chimney,
 * plus a standalone fan model. sink builds one casing model and eight part models up front. Its
 * variant lambda then shows the casing while the block is unformed, or picks a part by PART and
 * rotates it by FACING once formed. chimney builds a plain shaft and a capped top and chooses
 * between them with the TOP property. sinkFan only writes a model and registers no blockstate.
 * capTop, fanBlade and fanDiagonal are element helpers that each add one element to a builder
 * passed in.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ConfiguredModel;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.sink.ChimneyBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkLayout;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

final class SinkModels {
    /**
     * Pixels the brick core of the casing is shrunk by on each side. This keeps the full-size
     * frame overlay at 0 to 16 from sharing a plane with the bricks.
     */
    private static final float INSET = 0.05f;
    // Bounds of the open flue on the chimney cap.
    private static final float FLUE_FROM = 4.25f;
    /**
     * These bounds give a 7.5-pixel square opening centred on pixel 8 of the cap, from 4.25 to
     * 11.75.
     */
    private static final float FLUE_TO = 11.75f;

    private SinkModels() {
    }

    /**
     * All models are built before forAllStates runs, so the lambda only reuses them instead of
     * creating a model per state. The item uses the casing, which shows the unformed look.
     */
    static void sink(BlockStateProvider provider) {
        ModelFile casing = casing(provider);
        // Part indices 0 to 7 are used directly as array positions, so a PART value outside that
        // range would fail in the lookup below.
        ModelFile[] parts = new ModelFile[8];
        for (int part = 0; part < 8; part++) {
            parts[part] = sinkPart(provider, part);
        }

        provider.getVariantBuilder(MachineContent.SINK.get()).forAllStates(state -> {
            // While unformed, PART and FACING are ignored and every state shares the casing model.
            if (!state.getValue(SinkBlock.FORMED)) {
                return ConfiguredModel.builder().modelFile(casing).build();
            }
            return ConfiguredModel.builder()
                    .modelFile(parts[state.getValue(SinkBlock.PART)])
                    .rotationY(ModelRotations.rotationY(state.getValue(SinkBlock.FACING)))
                    .uvLock(true)
                    .build();
        });
        provider.simpleBlockItem(MachineContent.SINK.get(), casing);
    }

    private static ModelFile casing(BlockStateProvider provider) {
        Identifier bricks = provider.mcLoc("block/bricks");
        BlockModelBuilder model = MachineModels.blockModel(provider, "sink_casing")
                .texture("particle", bricks)
                .texture("bricks", bricks)
                .texture("frame", provider.modLoc("block/sink_casing_frame"));
        // The core covers the whole texture on each face despite the inset. Each face is culled
        // against the neighbour on its side.
        model.element()
                .from(INSET, INSET, INSET)
                .to(16f - INSET, 16f - INSET, 16f - INSET)
                .allFaces((direction, face) -> face.texture("#bricks").uvs(0f, 0f, 16f, 16f).cullface(direction))
                .end();
        // Full-size frame overlay around the slightly inset brick core.
        model.element()
                .from(0f, 0f, 0f)
                .to(16f, 16f, 16f)
                .allFaces((direction, face) -> face.texture("#frame").cullface(direction))
                .end();
        return model;
    }

    /**
     * Bit 0 of part selects the right half and bit 1 the upper half, while SinkLayout decides
     * front or back. For example, part 3 is right and up, giving side WEST and vertical UP.
     */
    private static ModelFile sinkPart(BlockStateProvider provider, int part) {
        Identifier bricks = provider.mcLoc("block/bricks");
        BlockModelBuilder model = MachineModels.blockModel(provider, "sink_part_" + part)
                .texture("particle", bricks)
                .texture("bricks", bricks);

        boolean right = (part & 1) != 0;
        boolean up = (part & 2) != 0;
        boolean front = SinkLayout.isFront(part);
        Direction side = right ? Direction.WEST : Direction.EAST;
        Direction vertical = up ? Direction.UP : Direction.DOWN;
        // Only the faces on the outside of the formed structure are rendered.
        Set<Direction> outer = EnumSet.of(side, vertical, front
                ? Direction.NORTH
                : Direction.SOUTH);

        // Back parts are a full brick cube. allFacesExcept drops the three inner faces given by
        // the complement, so only the three outer faces remain.
        if (!front) {
            model.element()
                    .from(0f, 0f, 0f)
                    .to(16f, 16f, 16f)
                    .allFacesExcept(
                            (direction, face) -> face.texture("#bricks").cullface(direction),
                            EnumSet.complementOf(EnumSet.copyOf(outer)))
                    .end();
            return model;
        }

        // Front parts: a brick rim around a recess holding this part's grate texture.
        model.texture("recess", provider.modLoc("block/sink_recess"))
                .texture("grate", provider.modLoc("block/sink_front_" + part));

        // Recess back plane stands parallel to the casing face (z = 3).
        model.element()
                .from(0f, 0f, 3f)
                .to(16f, 16f, 16f)
                .allFacesExcept(
                        (direction, face) -> {
                            if (direction == Direction.NORTH) {
                                face.texture("#recess");
                            } else {
                                face.texture("#bricks").cullface(direction);
                            }
                        },
                        EnumSet.complementOf(EnumSet.of(Direction.NORTH, side, vertical)))
                .end();
        // Side rim: a 3-pixel strip, 3 deep, along the outer edge of the front, at x 0 to 3 for
        // right parts and x 13 to 16 for left parts. Its inward face is left unculled because it
        // faces into the recess.
        float sideX0 = right ? 0f : 13f;
        float sideX1 = right ? 3f : 16f;
        model.element()
                .from(sideX0, 0f, 0f)
                .to(sideX1, 16f, 3f)
                .face(Direction.NORTH).texture("#bricks").cullface(Direction.NORTH).end()
                .face(side).texture("#bricks").cullface(side).end()
                .face(side.getOpposite()).texture("#bricks").end()
                .face(vertical).texture("#bricks").cullface(vertical).end()
                .end();
        // Top or bottom rim spanning the remaining width, so it does not overlap the side strip.
        // For example, a right, up part gets x 3 to 16 and y 13 to 16. The inward face is unculled
        // as it borders the recess.
        float acrossX0 = right ? 3f : 0f;
        float acrossX1 = right ? 16f : 13f;
        float acrossY0 = up ? 13f : 0f;
        float acrossY1 = up ? 16f : 3f;
        model.element()
                .from(acrossX0, acrossY0, 0f)
                .to(acrossX1, acrossY1, 3f)
                .face(Direction.NORTH).texture("#bricks").cullface(Direction.NORTH).end()
                .face(vertical).texture("#bricks").cullface(vertical).end()
                .face(vertical.getOpposite()).texture("#bricks").end()
                .end();

        // A zero-thickness grate quad at z = 0.5 fills the opening inside the two rims. It has
        // both north and south faces so it shows from either side. The v values use 16 - y because
        // v grows downward. The north face also flips u to 16 - x. For example, a left, down part
        // has gx 0 to 13 and gy 3 to 16, giving north uvs 3,0,16,13 and south uvs 0,0,13,13.
        float gx0 = right ? 3f : 0f;
        float gx1 = right ? 16f : 13f;
        float gy0 = up ? 0f : 3f;
        float gy1 = up ? 13f : 16f;
        model.element()
                .from(gx0, gy0, 0.5f)
                .to(gx1, gy1, 0.5f)
                .face(Direction.NORTH).texture("#grate")
                .uvs(16f - gx1, 16f - gy1, 16f - gx0, 16f - gy0).end()
                .face(Direction.SOUTH).texture("#grate")
                .uvs(gx0, 16f - gy1, gx1, 16f - gy0).end()
                .end();
        return model;
    }

    /**
     * The column is a 10x10 shaft over the full block height. Its up and down faces are culled so
     * stacked shafts join into one column.
     */
    static void chimney(BlockStateProvider provider) {
        Identifier bricks = provider.mcLoc("block/bricks");
        BlockModelBuilder column = MachineModels.blockModel(provider, "chimney")
                .texture("particle", bricks)
                .texture("bricks", bricks);
        column.element()
                .from(3f, 0f, 3f)
                .to(13f, 16f, 13f)
                .face(Direction.NORTH).texture("#bricks").uvs(3f, 0f, 13f, 16f).end()
                .face(Direction.SOUTH).texture("#bricks").uvs(3f, 0f, 13f, 16f).end()
                .face(Direction.EAST).texture("#bricks").uvs(3f, 0f, 13f, 16f).end()
                .face(Direction.WEST).texture("#bricks").uvs(3f, 0f, 13f, 16f).end()
                .face(Direction.UP).texture("#bricks").uvs(3f, 3f, 13f, 13f).cullface(Direction.UP).end()
                .face(Direction.DOWN).texture("#bricks").uvs(3f, 3f, 13f, 13f).cullface(Direction.DOWN).end()
                .end();

        BlockModelBuilder top = MachineModels.blockModel(provider, "chimney_top")
                .texture("particle", bricks)
                .texture("bricks", bricks)
                .texture("flue", provider.modLoc("block/chimney_flue"));
        // The top shaft stops at y 13. Its side uvs take v 3 to 16, the same slice the lower 13
        // pixels of the column use, so the bricks line up with the shaft below.
        top.element()
                .from(3f, 0f, 3f)
                .to(13f, 13f, 13f)
                .face(Direction.NORTH).texture("#bricks").uvs(3f, 3f, 13f, 16f).end()
                .face(Direction.SOUTH).texture("#bricks").uvs(3f, 3f, 13f, 16f).end()
                .face(Direction.EAST).texture("#bricks").uvs(3f, 3f, 13f, 16f).end()
                .face(Direction.WEST).texture("#bricks").uvs(3f, 3f, 13f, 16f).end()
                .face(Direction.DOWN).texture("#bricks").uvs(3f, 3f, 13f, 13f).cullface(Direction.DOWN).end()
                .end();
        // Wider cap ring on top of the shaft.
        top.element()
                .from(2f, 13f, 2f)
                .to(14f, 16f, 14f)
                .face(Direction.DOWN).texture("#bricks").uvs(2f, 2f, 14f, 14f).end()
                .face(Direction.NORTH).texture("#bricks").uvs(2f, 0f, 14f, 3f).end()
                .face(Direction.SOUTH).texture("#bricks").uvs(2f, 0f, 14f, 3f).end()
                .face(Direction.EAST).texture("#bricks").uvs(2f, 0f, 14f, 3f).end()
                .face(Direction.WEST).texture("#bricks").uvs(2f, 0f, 14f, 3f).end()
                .end();
        // Top face of the cap: a brick border around the open flue.
        capTop(top, 2f, 2f, 14f, FLUE_FROM, "#bricks", 2f, 2f, 14f, FLUE_FROM);
        capTop(top, 2f, FLUE_TO, 14f, 14f, "#bricks", 2f, FLUE_TO, 14f, 14f);
        capTop(top, 2f, FLUE_FROM, FLUE_FROM, FLUE_TO, "#bricks", 2f, FLUE_FROM, FLUE_FROM, FLUE_TO);
        capTop(top, FLUE_TO, FLUE_FROM, 14f, FLUE_TO, "#bricks", FLUE_TO, FLUE_FROM, 14f, FLUE_TO);
        capTop(top, FLUE_FROM, FLUE_FROM, FLUE_TO, FLUE_TO, "#flue", 3f, 3f, 13f, 13f);

        provider.getVariantBuilder(MachineContent.CHIMNEY.get()).forAllStates(state ->
                ConfiguredModel.builder()
                        .modelFile(state.getValue(ChimneyBlock.TOP) ? top : column)
                        .build());
        // The item shows the capped top model.
        provider.simpleBlockItem(MachineContent.CHIMNEY.get(), top);
    }

    /**
     * Adds a flat element at y = 16 with only an up face, culled against the block above. x and z
     * give its area, and u and v its texture region.
     */
    private static void capTop(BlockModelBuilder model, float x0, float z0, float x1, float z1, String texture, float u0, float v0, float u1, float v1) {
        model.element()
                .from(x0, 16f, z0)
                .to(x1, 16f, z1)
                .face(Direction.UP).texture(texture).uvs(u0, v0, u1, v1).cullface(Direction.UP).end()
                .end();
    }

    /**
     * Built straight from the model builder rather than through MachineModels, and no blockstate
     * or item is registered here. One texture sheet serves every piece: region 8,8 to 16,9 for
     * thin edges, 8,0 to 15,7 for the hub faces, and 0 to 8 or 1 to 6 for the blade faces.
     */
    static void sinkFan(BlockStateProvider provider) {
        BlockModelBuilder fan = provider.models().getBuilder("sink_fan")
                .texture("particle", provider.modLoc("block/sink_fan"))
                .texture("fan", provider.modLoc("block/sink_fan"));
        // Hub, standing from z 1.0 to 2.8.
        fan.element()
                .from(5f, 5f, 1f)
                .to(11f, 11f, 2.8f)
                .allFaces((direction, face) -> face.texture("#fan").uvs(8f, 8f, 16f, 9f))
                .face(Direction.NORTH).uvs(8f, 0f, 15f, 7f).end()
                .face(Direction.SOUTH).uvs(8f, 0f, 15f, 7f).end()
                .end();
        // Four straight blades reach past the block bounds above, below, right and left of the
        // hub. Vertical ones tilt around Y and horizontal ones around X, with opposite signs on
        // opposite sides.
        fanBlade(fan, 5.5f, 10f, 10.5f, 20.5f, 1.6f, 2.1f, Direction.Axis.Y, 22.5f);
        fanBlade(fan, 5.5f, -4.5f, 10.5f, 6f, 1.6f, 2.1f, Direction.Axis.Y, -22.5f);
        fanBlade(fan, 10f, 5.5f, 20.5f, 10.5f, 1.6f, 2.1f, Direction.Axis.X, -22.5f);
        fanBlade(fan, -4.5f, 5.5f, 6f, 10.5f, 1.6f, 2.1f, Direction.Axis.X, 22.5f);
        // Diagonal blades, turned around the hub centre.
        for (float angle : new float[]{45f, -45f}) {
            fanDiagonal(fan, 6.75f, 10f, 9.25f, 18.5f, angle);
            fanDiagonal(fan, 6.75f, -2.5f, 9.25f, 6f, angle);
        }
    }

    /**
     * Each blade tilts around its own centre. For example, the first call pivots at 8, 15.25,
     * 1.85. Blades tilted around X rotate their front and back textures by 90 degrees so the tall
     * blade texture runs along a horizontal blade.
     */
    private static void fanBlade(BlockModelBuilder fan, float x0, float y0, float x1, float y1, float z0, float z1, Direction.Axis axis, float angle) {
        ModelBuilder.FaceRotation faceRotation = axis == Direction.Axis.Y
                ? ModelBuilder.FaceRotation.ZERO
                : ModelBuilder.FaceRotation.CLOCKWISE_90;
        fan.element()
                .from(x0, y0, z0)
                .to(x1, y1, z1)
                .allFaces((direction, face) -> face.texture("#fan").uvs(8f, 8f, 16f, 9f))
                .face(Direction.NORTH).uvs(0f, 0f, 8f, 16f).rotation(faceRotation).end()
                .face(Direction.SOUTH).uvs(0f, 0f, 8f, 16f).rotation(faceRotation).end()
                .rotation()
                .origin((x0 + x1) / 2f, (y0 + y1) / 2f, (z0 + z1) / 2f)
                .axis(axis)
                .angle(angle)
                .end()
                .end();
    }

    /**
     * Diagonal blades are thinner, from z 1.25 to 1.55. They rotate about Z through 8, 8, 1.4,
     * which is the hub centre in x and y and the blade's mid-depth.
     */
    private static void fanDiagonal(BlockModelBuilder fan, float x0, float y0, float x1, float y1, float angle) {
        fan.element()
                .from(x0, y0, 1.25f)
                .to(x1, y1, 1.55f)
                .allFaces((direction, face) -> face.texture("#fan").uvs(8f, 8f, 16f, 9f))
                .face(Direction.NORTH).uvs(1f, 0f, 6f, 16f).end()
                .face(Direction.SOUTH).uvs(1f, 0f, 6f, 16f).end()
                .rotation()
                .origin(8f, 8f, 1.4f)
                .axis(Direction.Axis.Z)
                .angle(angle)
                .end()
                .end();
    }
}
