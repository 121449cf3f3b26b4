/*
 * Generates the mill's block-state, part and item models through a BlockStateProvider, with mill()
 * as the only entry point. It builds one stationary body model and maps every block state to it,
 * turned on Y by the facing. It then writes rim, spoke and hub as separate models that the block
 * state never references. Last, it builds an item model that repeats the body and hub and adds a
 * full ring of spokes and rim segments. part() gives every model the same set of texture
 * variables, so any box can name any of them.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ConfiguredModel;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillParts;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/**
 * The mill's models: the static body turned to each facing, the rim, spoke
 * and hub as separate part models, and an item model with the wheel assembled.
 */
final class MillModels {

    /**
     * Base name for all five models written here: mill, mill_rim, mill_spoke, mill_hub and
     * mill_item.
     */
    private static final String NAME = "mill";
    /**
     * Holds only DOWN; it is passed to every wheel box but to none of the body boxes in addStatic.
     */
    private static final Set<Direction> RESTING = Set.of(Direction.DOWN);

    private MillModels() {}

    static void mill(BlockStateProvider provider) {
        Block mill = MachineContent.MILL.get();

        BlockModelBuilder stopped = part(provider, NAME);
        addStatic(stopped);

        // Only FACING affects the chosen variant: every other property combination reuses the same
        // body model, turned by the angle ModelRotations derives from the facing.
        provider.getVariantBuilder(mill).forAllStates(state ->
                ConfiguredModel.builder()
                        .modelFile(stopped)
                        .rotationY(ModelRotations.rotationY(state.getValue(MachineBlock.FACING)))
                        .build());

        // The rim and spoke each get a model holding one untransformed box, and the hub gets its
        // own model below; the block state above includes none of these three.
        MachineModels.box(part(provider, NAME + "_rim"), MillParts.RIM_SEGMENT, 0,
                "#heavy", "#heavy", RESTING);
        MachineModels.box(part(provider, NAME + "_spoke"), MillParts.SPOKE, 0,
                "#heavy", "#heavy", RESTING);
        addHub(part(provider, NAME + "_hub"));

        provider.simpleBlockItem(mill, item(provider));
    }

    /**
     * Each model gets all six texture variables, even ones its boxes never use; particle and steel
     * point at the same texture.
     */
    private static BlockModelBuilder part(BlockStateProvider provider, String name) {
        BlockModelBuilder part = MachineModels.blockModel(provider, name)
                .texture("particle", provider.modLoc("block/electric_pump_steel"))
                .texture("heavy", provider.modLoc("block/heavy_iron"))
                .texture("steel", provider.modLoc("block/electric_pump_steel"))
                .texture("brass", provider.modLoc("block/brass"));
        part.texture("hopper", provider.modLoc("block/mill_hopper_top"));
        return part.texture("chute", provider.modLoc("block/mill_chute"));
    }

    private static void addStatic(BlockModelBuilder model) {
        // Five boxes make the body. Two of them then override one face each: the hopper rim's top
        // takes #hopper and the chute's north face takes #chute, while their other faces keep the
        // texture passed in.
        MachineModels.box(model, MillParts.BASE, 0, "#heavy", "#heavy");
        MachineModels.box(model, MillParts.HOUSING, 0, "#steel", "#steel");
        MachineModels.box(model, MillParts.HOPPER, 0, "#steel", "#steel");
        MachineModels.box(model, MillParts.HOPPER_RIM, 0, "#brass", "#brass")
                .face(Direction.UP).texture("#hopper").end();
        MachineModels.box(model, MillParts.CHUTE, 0, "#steel", "#steel")
                .face(Direction.NORTH).texture("#chute").end();
    }

    private static void addHub(BlockModelBuilder model) {
        MachineModels.box(model, MillParts.HUB, 0, "#brass", "#brass", RESTING);
        // Adds HUB_TURNED on top of HUB, turned 45 degrees about the vertical axis.
        turned(model, MillParts.HUB_TURNED, "#brass", 45);
    }

    private static void turned(BlockModelBuilder model, float[] box, String texture, float angle) {
        // The pivot is the block's centre in x and z (8, 8) at the wheel's height, and the axis is
        // Y, so each piece swings around the wheel's centre line.
        MachineModels.box(model, box, 0, texture, texture, RESTING).rotation()
                .origin(8, MillParts.WHEEL_Y, 8).axis(Direction.Axis.Y).angle(angle)
                .end();
    }

    private static ModelFile item(BlockStateProvider provider) {
        BlockModelBuilder item = part(provider, NAME + "_item");
        addStatic(item);
        addHub(item);
        // Six spokes at 360 * index / 6, giving 0, 60, 120, 180, 240 and 300 degrees.
        for (int index = 0; index < 6; index++) {
            turned(item, MillParts.SPOKE, "#heavy", 360f * index / 6f);
        }
        // Twelve rim segments at 30 degree steps, so index 3 gives 90 degrees. Each index also
        // takes its own box from rimSegment, unlike the single RIM_SEGMENT box in the rim model.
        for (int index = 0; index < 12; index++) {
            turned(item, MillParts.rimSegment(index), "#heavy",
                    360f * index / 12f);
        }
        return item;
    }
}
