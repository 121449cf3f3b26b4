/*
 * Generates the heavy rack's block models, multipart block state and item model for one wood
 * variant. rack builds eleven part models that share the iron and board textures set in model,
 * fills them with boxes from core, post, extension and beams, and wires them into a multipart
 * state for each horizontal facing. The core and the middle beams span x 2 to 14. The outer two
 * pixels on each side come either from an end post or, when that side is joined, from an extension
 * plus corner beam pieces, so joined racks form one continuous shelf.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Models for the heavy rack. The block state is a multipart: the core and the top and bottom beams always
 * show, and each side gets either an end post or, when joined to a neighbour, an extension with side beams.
 */
final class HeavyRackModels {

    private HeavyRackModels() {
    }

    /**
     * wood prefixes every texture and model name. For a wood named oak, the textures are
     * block/oak_iron and block/oak_board, and the models are oak_core, oak_post_left and so on.
     */
    static void rack(BlockStateProvider provider, Block block, String wood) {
        Identifier iron = provider.modLoc("block/" + wood + "_iron");
        Identifier board = provider.modLoc("block/" + wood + "_board");
        BlockModelBuilder core = model(provider, wood + "_core", iron, board);
        core(core);
        BlockModelBuilder postLeft = model(provider, wood + "_post_left", iron, board);
        // Posts and extensions use x 0 to 2 for the left side and x 14 to 16 for the right.
        post(postLeft, 0);
        BlockModelBuilder postRight = model(provider, wood + "_post_right", iron, board);
        post(postRight, 14);
        BlockModelBuilder extLeft = model(provider, wood + "_ext_left", iron, board);
        extension(extLeft, 0);
        BlockModelBuilder extRight = model(provider, wood + "_ext_right", iron, board);
        extension(extRight, 14);
        BlockModelBuilder top = model(provider, wood + "_top", iron, board);
        // The top and bottom beams run x 2 to 14 and always show. The corner variants cover the
        // two-pixel edges and are used only where a side is joined, because a post already fills
        // that edge from y 0 to 16.
        beams(top, 15, 2, 14);
        BlockModelBuilder bottom = model(provider, wood + "_bottom", iron, board);
        beams(bottom, 0, 2, 14);
        BlockModelBuilder topLeft = model(provider, wood + "_top_left", iron, board);
        beams(topLeft, 15, 0, 2);
        BlockModelBuilder topRight = model(provider, wood + "_top_right", iron, board);
        beams(topRight, 15, 14, 16);
        BlockModelBuilder bottomLeft = model(provider, wood + "_bottom_left", iron, board);
        beams(bottomLeft, 0, 0, 2);
        BlockModelBuilder bottomRight = model(provider, wood + "_bottom_right", iron, board);
        beams(bottomRight, 0, 14, 16);

        MultiPartBlockStateBuilder builder = provider.getMultipartBuilder(block);
        // per facing: LEFT/RIGHT choose between an end post and an extension with its side beams
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // All parts for a facing share one Y rotation, so the whole layout turns together.
            int ry = ModelRotations.rotationY(facing);
            builder.part().modelFile(core).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing);
            // Per side exactly one of post and extension matches, since LEFT or RIGHT is either
            // false or true. The corner beams further down share the extension's true condition.
            builder.part().modelFile(postLeft).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.LEFT, false);
            builder.part().modelFile(extLeft).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.LEFT, true);
            builder.part().modelFile(postRight).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.RIGHT, false);
            builder.part().modelFile(extRight).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.RIGHT, true);
            builder.part().modelFile(top).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing);
            builder.part().modelFile(topLeft).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.LEFT, true);
            builder.part().modelFile(topRight).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.RIGHT, true);
            builder.part().modelFile(bottom).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing);
            builder.part().modelFile(bottomLeft).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.LEFT, true);
            builder.part().modelFile(bottomRight).rotationY(ry).addModel()
                    .condition(HeavyRackBlock.FACING, facing)
                    .condition(HeavyRackBlock.RIGHT, true);
        }

        // The item shows the unjoined rack: core, both posts and the two middle beams. Unlike the
        // part models, it has the minecraft:block/block parent.
        BlockModelBuilder inventory = provider.models().withExistingParent(wood + "_inventory", "minecraft:block/block")
                .texture("particle", iron)
                .texture("iron", iron)
                .texture("board", board);
        core(inventory);
        post(inventory, 0);
        post(inventory, 14);
        beams(inventory, 15, 2, 14);
        beams(inventory, 0, 2, 14);
        provider.simpleBlockItem(block, inventory);
        provider.itemModels().itemModelType(provider.modLoc(wood), "servus_shuttles:rack_wood");
    }

    /** Back board, lower plank, upper plank and the front iron bar. */
    private static void core(BlockModelBuilder builder) {
        // The back board fills z 15 to 16. The planks at y 0 to 1 and 8 to 9 reach from the front
        // bar (which ends at z 2) to z 13, where the back post upright begins.
        box(builder, "#board", 0, 0, 15, 16, 16, 16);
        box(builder, "#board", 2, 0, 2, 14, 1, 13);
        box(builder, "#board", 2, 8, 2, 14, 9, 13);
        box(builder, "#iron", 2, 8, 0, 14, 9, 2);
    }

    /** An end post at {@code x}: front and back upright joined by a cross bar. */
    private static void post(BlockModelBuilder builder, int x) {
        // Uprights at z 0 to 2 and 13 to 15 line up with the front bar and the beams. The cross
        // bar at y 8 to 9 sits at the height of the upper plank.
        box(builder, "#iron", x, 0, 0, x + 2, 16, 2);
        box(builder, "#iron", x, 0, 13, x + 2, 16, 15);
        box(builder, "#iron", x, 8, 2, x + 2, 9, 13);
    }

    /** The core's two planks and front bar carried on over {@code x}. */
    private static void extension(BlockModelBuilder builder, int x) {
        // Uses the same y and z spans as the core's planks and bar, so a joined side continues the
        // shelf without a gap.
        box(builder, "#board", x, 0, 2, x + 2, 1, 13);
        box(builder, "#board", x, 8, 2, x + 2, 9, 13);
        box(builder, "#iron", x, 8, 0, x + 2, 9, 2);
    }

    /** A front and a back iron beam at height {@code y}, spanning {@code x1..x2}. */
    private static void beams(BlockModelBuilder builder, int y, int x1, int x2) {
        // The front beam is at z 0 to 2 and the back beam at z 13 to 15, each one pixel tall. With
        // y 15, the top beams sit flush with the block top.
        box(builder, "#iron", x1, y, 0, x2, y + 1, 2);
        box(builder, "#iron", x1, y, 13, x2, y + 1, 15);
    }

    private static BlockModelBuilder model(
            BlockStateProvider provider, String name, Identifier iron, Identifier board) {
        // Part models get no parent, only the three texture variables their boxes refer to.
        return provider.models().getBuilder(name)
                .texture("particle", iron)
                .texture("iron", iron)
                .texture("board", board);
    }

    private static void box(
            BlockModelBuilder builder, String texture,
            float x1, float y1, float z1, float x2, float y2, float z2) {
        // All six faces are textured, and no cullface is set on any of them.
        builder.element()
                .from(x1, y1, z1).to(x2, y2, z2)
                .allFaces((direction, face) -> face.texture(texture))
                .end();
    }
}
