/*
 * Writes the Burner Pump's multipart blockstate, its part models and its item model. The lower
 * half has two models with the same geometry and different front textures, and the lit property
 * picks between them. The upper half has one model that is shown whatever the lit value. Each part
 * is turned by a yaw taken from the facing. The beam, rod and piston get their own model files but
 * are never added to this blockstate. The item model puts the lower and upper parts in one model,
 * with the upper parts raised by a block.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.PartShapes;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamPumpBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamPumpParts;
import io.github.velvonor.mc.servus.foundation.machine.pump.BurnerPumpParts;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The Burner Pump models — the Beam Pump's base, socket, post, beam and rod with a brick
 * firebox, copper drum and cylinder, chimney and piston. The firebox front swaps between an
 * unlit and a lit lower model on {@code lit}; the item below stacks both halves.
 */
final class BurnerPumpModels {

    private static final String NAME = "burner_pump";

    private BurnerPumpModels() {}

    static void burnerPump(BlockStateProvider provider) {
        Block block = MachineContent.BURNER_PUMP.get();
        // Each lower model binds "front" to a different texture. addLower maps that key onto the
        // firebox's north face, so only that face differs between the unlit and lit states.
        ModelFile lower = lower(provider, NAME + "_lower", "block/" + NAME + "_front");
        ModelFile lit = lower(provider, NAME + "_lower_lit", "block/" + NAME + "_front_lit");
        BlockModelBuilder upper = base(provider, NAME + "_upper");
        // The raise is 0 because the upper half's boxes already sit in the upper block's own
        // space. The item model lifts these same boxes by 16 instead.
        addUpper(upper, 0);

        MultiPartBlockStateBuilder builder = provider.getMultipartBuilder(block);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // The yaw is a whole number of 90-degree steps. All parts of one facing, on both
            // halves, share this yaw, so the halves stay lined up.
            int yaw = 90 * PartShapes.quarters(facing);
            // The lower half gets one part for each lit value, so exactly one lower model matches
            // any lower state. The upper part below has no lit condition and appears in both
            // states.
            for (boolean isLit : new boolean[] {false, true}) {
                builder.part().modelFile(isLit ? lit : lower).rotationY(yaw).addModel()
                    .condition(BeamPumpBlock.HALF, DoubleBlockHalf.LOWER)
                    .condition(MachineBlock.FACING, facing)
                    .condition(MachineBlock.LIT, isLit).end();
            }

            builder.part().modelFile(upper).rotationY(yaw).addModel()
                .condition(BeamPumpBlock.HALF, DoubleBlockHalf.UPPER)
                .condition(MachineBlock.FACING, facing).end();
        }

        // Stub parts are added to the same builder after the per-facing parts, so they join the
        // conditions already set up.
        MachineModels.pumpStubParts(provider, builder);

        // The beam, rod and piston models are generated here but not referenced by the multipart
        // builder.
        MachineModels.box(base(provider, NAME + "_beam"),
            BeamPumpParts.BEAM, 0, "#wood", "#wood");
        MachineModels.rod(base(provider, NAME + "_rod"), BeamPumpParts.ROD, 0, "#iron");
        MachineModels.rod(base(provider, NAME + "_piston"), BurnerPumpParts.PISTON, 0, "#iron");

        provider.simpleBlockItem(block, item(provider));
    }

    /** Shared brick/copper textures for every burner pump model. */
    private static BlockModelBuilder base(BlockStateProvider provider, String name) {
        // All texture keys are declared once here, so any box added later can refer to them with
        // "#key". The particle texture is bricks.
        return MachineModels.blockModel(provider, name)
            .texture("particle", provider.mcLoc("block/bricks"))
            .texture("stone", provider.mcLoc("block/stone_bricks"))
            .texture("brick", provider.mcLoc("block/bricks"))
            .texture("copper", provider.mcLoc("block/copper_block"))
            .texture("oxidized", provider.mcLoc("block/oxidized_copper"))
            .texture("oxidized_cut", provider.mcLoc("block/oxidized_cut_copper"))
            .texture("iron", provider.mcLoc("block/iron_block"))
            .texture("wood", provider.mcLoc("block/stripped_dark_oak_log"));
    }

    private static ModelFile lower(BlockStateProvider provider, String name, String front) {
        BlockModelBuilder model = base(provider, name)
            .texture("front", provider.modLoc(front));
        addLower(model, 0);
        return model;
    }

    private static void addLower(BlockModelBuilder model, float raise) {
        MachineModels.box(model, BeamPumpParts.BASE, raise, "#stone", "#stone");
        // The firebox gets brick and oxidized cut copper first. Then its north face, the unrotated
        // front, is rebound to "#front", which carries the lit or unlit texture.
        MachineModels.box(model, BurnerPumpParts.FIREBOX, raise, "#brick", "#oxidized_cut")
            .face(Direction.NORTH).texture("#front").end();
        MachineModels.box(model, BurnerPumpParts.DRUM_LOWER, raise, "#copper", "#copper");
        MachineModels.box(model, BeamPumpParts.SOCKET, raise, "#oxidized", "#oxidized");
    }

    private static void addUpper(BlockModelBuilder model, float raise) {
        MachineModels.box(model, BurnerPumpParts.DRUM_UPPER, raise, "#copper", "#copper");
        MachineModels.box(model, BurnerPumpParts.CYLINDER, raise, "#copper", "#iron");
        MachineModels.box(model, BeamPumpParts.POST, raise, "#wood", "#wood");
        MachineModels.box(model, BurnerPumpParts.CHIMNEY, raise, "#brick", "#brick");
    }

    private static ModelFile item(BlockStateProvider provider) {
        BlockModelBuilder model = base(provider, NAME + "_item")
            .texture("front", provider.modLoc("block/" + NAME + "_front"));
        addLower(model, 0);
        // A raise of 16 puts the upper parts one full block above the lower ones. That stacks both
        // halves in a single item model, and the beam is raised the same way.
        addUpper(model, 16);
        MachineModels.box(model, BeamPumpParts.BEAM, 16, "#wood", "#wood");
        float[] rod = BeamPumpParts.ROD;
        // The rod is built as a raw element at its unraised coordinates. Each face maps a
        // 1-pixel-wide column (u 7 to 8, full height) of the iron texture.
        model.element().from(rod[0], rod[1], rod[2]).to(rod[3], rod[4], rod[5])
            .allFaces((direction, face) -> face.texture("#iron").uvs(7, 0, 8, 16));
        MachineModels.twoBlockDisplay(model);
        return model;
    }
}
