/*
 * Generates the elevator's block models, multipart blockstate and inventory model through the
 * foundation datagen provider. elevator() builds a frame model from the corner posts and a head
 * model from the rim, cross bar and drive block. The blockstate always draws the frame and adds
 * the head only while UP is false. The item model calls the same element helpers and also fuses in
 * a straight rail, so it shows posts, head and track together.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.shuttles.rail.RailLook;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Elevator meshes: four frame posts that span the whole block, plus a head
 * shown when nothing connects above.
 */
final class ElevatorModels {
    /**
     * Corner offsets as {x, z} in pixels; posts() turns each into a 2x2 column over the full 0..16
     * height, so {14, 0} becomes x 14..16, z 0..2.
     */
    private static final int[][] POSTS = {{0, 0}, {14, 0}, {0, 14}, {14, 14}};

    private ElevatorModels() {
    }

    static void elevator(BlockStateProvider provider, Block block, String name) {
        Identifier texture = provider.modLoc("block/" + name);
        Identifier headTexture = provider.modLoc("block/" + name + "_head");

        BlockModelBuilder frame = provider.models().getBuilder(name + "_frame")
                .texture("particle", texture)
                .texture("skin", texture);
        posts(frame);

        BlockModelBuilder head = provider.models().getBuilder(name + "_head")
                .texture("particle", texture)
                .texture("skin", texture)
                .texture("head", headTexture);
        head(head);

        // The frame part has no condition, so it draws in every state; the head part requires UP
        // to be false, so in a stack only the block with nothing connected above shows it.
        MultiPartBlockStateBuilder builder = provider.getMultipartBuilder(block);
        builder.part().modelFile(frame).addModel();
        builder.part().modelFile(head).addModel()
                .condition(ConnectableBlock.UP, false);

        // The item model binds every texture variable that posts(), head() and rail() reference,
        // including rail_head and the wood placeholder for the sleepers, so each #-reference below
        // has a binding.
        BlockModelBuilder item = provider.models().withExistingParent(name + "_item", "minecraft:block/block")
                .texture("particle", texture)
                .texture("skin", texture)
                .texture("head", headTexture)
                .texture("rail_head", provider.modLoc("block/rail_head"))
                .texture("sleeper", MaterialKind.WOOD.placeholder());
        posts(item);
        head(item);
        rail(item);
        provider.simpleBlockItem(block, item);
    }

    /**
     * The four corner posts.
     */
    private static void posts(BlockModelBuilder builder) {
        for (int[] post : POSTS) {
            builder.element().from(post[0], 0, post[1]).to(post[0] + 2, 16, post[1] + 2)
                    .allFaces((direction, face) -> face.texture("#skin"))
                    .end();
        }
    }

    /**
     * Head rim (four planks) around the top, a cross bar, and a central
     * drive block beneath it.
     */
    private static void head(BlockModelBuilder builder) {
        // The four rim planks at y 14..16 fill exactly the gaps between the post tops: the north
        // and south planks run x 2..14, the west and east planks run z 2..14.
        builder.element().from(2, 14, 0).to(14, 16, 2)
                .allFaces((direction, face) -> face.texture("#skin")).end();
        builder.element().from(2, 14, 14).to(14, 16, 16)
                .allFaces((direction, face) -> face.texture("#skin")).end();
        builder.element().from(0, 14, 2).to(2, 16, 14)
                .allFaces((direction, face) -> face.texture("#skin")).end();
        builder.element().from(14, 14, 2).to(16, 16, 14)
                .allFaces((direction, face) -> face.texture("#skin")).end();
        // The cross bar spans x 2..14 at z 6..10 and reaches one pixel below the rim, down to y
        // 13; the drive block beneath tops out at y 13, so the two touch.
        builder.element().from(2, 13, 6).to(14, 16, 10)
                .allFaces((direction, face) -> face.texture("#head")).end();
        builder.element().from(5, 10, 5).to(11, 13, 11)
                .allFaces((direction, face) -> face.texture("#head")).end();
    }

    /**
     * Straight track fused into the inventory model, with the sleepers
     * trimmed to fit between the posts.
     */
    private static void rail(BlockModelBuilder builder) {
        for (RailLook.Box box : RailLook.boxes(RailLook.Piece.STRAIGHT)) {
            boolean sleeper = box.part() == RailLook.Part.SLEEPER;
            // Sleepers are clipped to x 2..14, the space between the posts, so a sleeper from x 0
            // to 16 would become 2 to 14; rail heads keep their x span unchanged.
            float x0 = sleeper ? Math.max(2, (float) box.x0()) : (float) box.x0();
            float x1 = sleeper ? Math.min(14, (float) box.x1()) : (float) box.x1();
            String texture = sleeper ? "#sleeper" : "#rail_head";
            builder.element().from(x0, (float) box.y0(), (float) box.z0())
                    .to(x1, (float) box.y1(), (float) box.z1())
                    .allFaces((direction, face) -> face.texture(texture))
                    .end();
        }
    }

}
