/*
 * Writes the Coal Generator's variant blockstate, its models and its item model. The lower block
 * uses an orientable cube, with an unlit or lit version chosen by the lit property. The upper
 * block uses a chimney model built from stack and cap boxes. Every state, upper included, is
 * rotated by its facing. The item model combines a full cube with the chimney raised one block.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ConfiguredModel;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/**
 * The Coal Generator models — an orientable cube for the lower block with separate unlit and
 * lit models picked on {@code lit}, and a chimney on the upper block. The item stacks the
 * unlit cube and the chimney.
 */
final class CoalGeneratorModels {

    private static final String NAME = "coal_generator";

    private CoalGeneratorModels() {}

    static void coalGenerator(BlockStateProvider provider) {
        Block block = MachineContent.COAL_GENERATOR.get();
        // The unlit model keeps the plain block name, and the lit model adds "_lit". Only the
        // front texture suffix differs between them.
        ModelFile unlit = cube(provider, NAME, "_front");
        ModelFile lit = cube(provider, NAME + "_lit", "_front_lit");
        BlockModelBuilder chimney = textured(provider, NAME + "_chimney");
        addChimney(chimney, 0);

        // The upper-half check comes first, so upper states always get the chimney, whatever their
        // lit value. The lit value only chooses between the two cubes for the lower block.
        provider.getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
            .modelFile(CoalGeneratorBlock.isUpper(state) ? chimney
                : state.getValue(MachineBlock.LIT) ? lit : unlit)
            .rotationY(ModelRotations.rotationY(state.getValue(MachineBlock.FACING))).build());

        provider.simpleBlockItem(block, item(provider));
    }

    /** An orientable cube whose front texture is picked by the given suffix. */
    private static ModelFile cube(BlockStateProvider provider, String name, String front) {
        // The orientable model takes side, front and top textures. All three file names come from
        // NAME plus a suffix, so renaming NAME renames the texture paths too.
        return provider.models().orientable(name,
            provider.modLoc("block/" + NAME + "_side"),
            provider.modLoc("block/" + NAME + front),
            provider.modLoc("block/" + NAME + "_top"));
    }

    /**
     * These keys cover both the chimney boxes ("#stack", "#top") and the item's full cube
     * ("#front", "#side", "#top"), so one texture set serves both models.
     */
    private static BlockModelBuilder textured(BlockStateProvider provider, String name) {
        return MachineModels.blockModel(provider, name)
            .texture("particle", provider.modLoc("block/" + NAME + "_side"))
            .texture("stack", provider.modLoc("block/" + NAME + "_stack"))
            .texture("top", provider.modLoc("block/" + NAME + "_top"))
            .texture("side", provider.modLoc("block/" + NAME + "_side"))
            .texture("front", provider.modLoc("block/" + NAME + "_front"));
    }

    private static void addChimney(BlockModelBuilder model, float raise) {
        MachineModels.box(model, CoalGeneratorBlock.STACK, raise, "#stack", "#stack");
        // The cap's top shows the centre of the top texture.
        MachineModels.box(model, CoalGeneratorBlock.CAP, raise, "#stack", "#stack")
            .face(Direction.UP).texture("#top").uvs(4, 4, 12, 12).end();
    }

    private static ModelFile item(BlockStateProvider provider) {
        BlockModelBuilder model = textured(provider, NAME + "_item");
        // This copies the orientable cube by hand: north gets the front, up and down get the top,
        // and the other sides get the side texture, each with full 0 to 16 UVs.
        model.element().from(0, 0, 0).to(16, 16, 16)
            .allFaces((direction, face) -> face.texture(direction == Direction.NORTH ? "#front"
                : direction.getAxis() == Direction.Axis.Y ? "#top" : "#side").uvs(0, 0, 16, 16));
        // A raise of 16 sets the chimney on top of the cube, matching where the upper block sits
        // in the world.
        addChimney(model, 16);
        MachineModels.twoBlockDisplay(model);
        return model;
    }
}
