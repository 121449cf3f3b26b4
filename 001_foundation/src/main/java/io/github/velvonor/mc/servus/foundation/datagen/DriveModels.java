/*
 * Generates blockstates and models for the Hand Crank and the Electric Motor. Each block's states
 * all use one housing model, rotated by that block's facing property. The moving parts get their
 * own model files, and the blockstate never references them. Each item model draws the housing
 * boxes and the moving-part boxes together, built from the same add methods, so it matches the
 * placed block.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ConfiguredModel;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorParts;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankBlock;
import io.github.velvonor.mc.servus.foundation.drive.HandCrankParts;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The Hand Crank and Electric Motor models: a static housing in the blockstate model, separate
 * models for the moving handle, coupling and fan, and an item model composed of both.
 */
final class DriveModels {

    private DriveModels() {}

    static void handCrank(BlockStateProvider provider) {
        Block block = MachineContent.HAND_CRANK.get();
        // This model holds only the flange and bearing. The shaft, arm and handle go into
        // "hand_crank_handle", which the blockstate never refers to.
        BlockModelBuilder state = crankPart(provider, "hand_crank");
        addCrankStatic(state);
        // The crank reads its rotation from HandCrankBlock.FACING, while the motor below uses
        // MachineBlock.FACING. facingStates takes the property as a parameter so both can share
        // it.
        facingStates(provider, block, HandCrankBlock.FACING, state);

        addCrankHandle(crankPart(provider, "hand_crank_handle"));

        BlockModelBuilder item = crankPart(provider, "hand_crank_item");
        addCrankStatic(item);
        addCrankHandle(item);
        // The item model is assembled from the same add methods, so it stays in step with the
        // housing and handle models.
        provider.simpleBlockItem(block, item);
    }

    static void electricMotor(BlockStateProvider provider) {
        Block block = MachineContent.ELECTRIC_MOTOR.get();
        BlockModelBuilder state = motorPart(provider, "electric_motor");
        addMotorStatic(state);
        facingStates(provider, block, MachineBlock.FACING, state);

        // The coupling and fan are separate model files, left out of the blockstate, just like the
        // crank handle.
        addCoupling(motorPart(provider, "electric_motor_coupling"));
        addFan(motorPart(provider, "electric_motor_fan"));

        BlockModelBuilder item = motorPart(provider, "electric_motor_item");
        addMotorStatic(item);
        addCoupling(item);
        addFan(item);
        provider.simpleBlockItem(block, item);
    }

    private static void facingStates(BlockStateProvider provider, Block block,
                                     EnumProperty<Direction> property, ModelFile model) {
        // Every state maps to the same model. Only the given facing property affects the result,
        // through its Y rotation, so any other properties the block has leave the model unchanged.
        provider.getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
            .modelFile(model).rotationY(ModelRotations.rotationY(state.getValue(property))).build());
    }

    // --- Hand Crank ---

    private static BlockModelBuilder crankPart(BlockStateProvider provider, String name) {
        // All crank models share these keys. "#wood" is needed only by the handle's grip, but it
        // is declared on every crank model.
        return MachineModels.blockModel(provider, name)
            .texture("particle", provider.modLoc("block/heavy_iron"))
            .texture("heavy", provider.modLoc("block/heavy_iron"))
            .texture("steel", provider.modLoc("block/electric_pump_steel"))
            .texture("wood", provider.mcLoc("block/oak_planks"));
    }

    private static void addCrankStatic(BlockModelBuilder model) {
        MachineModels.box(model, HandCrankParts.FLANGE, 0, "#heavy", "#heavy");
        MachineModels.box(model, HandCrankParts.BEARING, 0, "#heavy", "#heavy");
    }

    private static void addCrankHandle(BlockModelBuilder model) {
        MachineModels.box(model, HandCrankParts.SHAFT, 0, "#steel", "#steel");
        MachineModels.box(model, HandCrankParts.ARM, 0, "#heavy", "#heavy");
        MachineModels.box(model, HandCrankParts.HANDLE, 0, "#wood", "#wood");
    }

    // --- Electric Motor ---

    private static BlockModelBuilder motorPart(BlockStateProvider provider, String name) {
        // The motor's particle texture is the steel texture rather than heavy iron, unlike the
        // crank.
        return MachineModels.blockModel(provider, name)
            .texture("particle", provider.modLoc("block/electric_pump_steel"))
            .texture("heavy", provider.modLoc("block/heavy_iron"))
            .texture("steel", provider.modLoc("block/electric_pump_steel"))
            .texture("copper", provider.mcLoc("block/copper_block"))
            .texture("terminal", provider.modLoc("block/electric_pump_terminal"))
            .texture("grille", provider.modLoc("block/electric_motor_grille"))
            .texture("pulley", provider.modLoc("block/electric_pump_pulley"))
            .texture("fan", provider.modLoc("block/electric_pump_fan"));
    }

    private static void addMotorStatic(BlockModelBuilder model) {
        MachineModels.box(model, ElectricMotorParts.FEET, 0, "#heavy", "#heavy");
        MachineModels.box(model, ElectricMotorParts.BODY, 0, "#steel", "#steel");
        // Every entry in WINDINGS becomes its own copper box, so adding a winding to that array
        // adds one to the model.
        for (float[] winding : ElectricMotorParts.WINDINGS) {
            MachineModels.box(model, winding, 0, "#copper", "#copper");
        }
        MachineModels.box(model, ElectricMotorParts.TERMINAL, 0, "#terminal", "#terminal");
        MachineModels.box(model, ElectricMotorParts.FRONT_PLATE, 0, "#heavy", "#heavy");
        // The grille box is steel all round except its south face, which is rebound to the grille
        // texture.
        MachineModels.box(model, ElectricMotorParts.GRILLE, 0, "#steel", "#steel")
            .face(Direction.SOUTH).texture("#grille").end();
    }

    private static void addCoupling(BlockModelBuilder model) {
        MachineModels.box(model, ElectricMotorParts.SHAFT, 0, "#steel", "#steel");
        // Only the coupling's north face shows the pulley, mapped across the full 0 to 16 UV
        // range.
        MachineModels.box(model, ElectricMotorParts.COUPLING, 0, "#steel", "#steel")
            .face(Direction.NORTH).texture("#pulley").uvs(0, 0, 16, 16).end();
    }

    private static void addFan(BlockModelBuilder model) {
        float[] fan = ElectricMotorParts.FAN;
        // The fan element defines only north and south faces, so it renders as a flat panel seen
        // from the front and back, with no edge faces.
        model.element().from(fan[0], fan[1], fan[2]).to(fan[3], fan[4], fan[5])
            .face(Direction.NORTH).texture("#fan").uvs(0, 0, 16, 16).end()
            .face(Direction.SOUTH).texture("#fan").uvs(0, 0, 16, 16).end();
    }
}
