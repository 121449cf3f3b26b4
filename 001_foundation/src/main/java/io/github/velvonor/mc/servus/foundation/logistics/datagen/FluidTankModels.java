package io.github.velvonor.mc.servus.foundation.logistics.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ItemModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Generates the fluid tank's models and multipart block state. The full model
 * ({@code block/fluid_tank}) has a floor plate, a glass face on every side but the bottom and a
 * frame bar along every edge. The block state adds:
 *
 * <ul>
 *   <li>a glass face part for each side whose property is {@code false};
 *   <li>an edge bar part for each edge whose two adjoining side properties are both {@code false}.
 * </ul>
 *
 * Each part lives in its own model file.
 */
final class FluidTankModels {

    /** Edge bar thickness in pixels. */
    private static final int BAR = 2;

    private FluidTankModels() {
    }

    /** One of the 12 block edges, named by its two adjoining sides. */
    private record Edge(Direction a, Direction b) {
        /**
         * The name follows Direction.values() order, so a always comes before b in that order.
         */
        String name() {
            return a.getSerializedName() + "_" + b.getSerializedName();
        }
    }

    /**
     * There are 15 pairs of the six directions; leaving out the 3 opposite pairs on the same axis
     * gives the 12 edges.
     */
    private static List<Edge> edges() {
        List<Edge> edges = new ArrayList<>();
        Direction[] dirs = Direction.values();
        for (int i = 0; i < dirs.length; i++) {
            for (int o = i + 1; o < dirs.length; o++) {
                if (dirs[i].getAxis() != dirs[o].getAxis()) {
                    edges.add(new Edge(dirs[i], dirs[o]));
                }
            }
        }
        return edges;
    }

    /** Generates the part models, the multipart state and the item model. */
    static void generate(BlockStateProvider provider) {
        Identifier glass = provider.modLoc("block/fluid_tank_glass");
        Identifier frame = provider.mcLoc("block/copper_block");
        var multipart = provider.getMultipartBuilder(ServusLogisticsBlocks.FLUID_TANK.get());

        // The full model with every part, used as the item model's parent.
        BlockModelBuilder whole = base(provider, "block/fluid_tank", glass, frame);

        for (Direction side : Direction.values()) {
            // The bottom has no glass face and no multipart part; only the full model gets the
            // floor plate.
            if (side == Direction.DOWN) {
                floorPlate(whole);
                continue;
            }
            BlockModelBuilder face = base(provider, "block/fluid_tank/glass_" + side.getSerializedName(), glass, frame);
            glassFace(face, side);
            glassFace(whole, side);
            // A glass face is drawn only while its side's property is false.
            multipart.part().modelFile(face).addModel()
                    .condition(FluidTankBlock.property(side), false).end();
        }
        for (Edge edge : edges()) {
            BlockModelBuilder edgeModel = base(provider, "block/fluid_tank/edge_" + edge.name(), glass, frame);
            edgeBar(edgeModel, edge);
            edgeBar(whole, edge);
            // Edges touching the bottom are included; a bar shows only when both adjoining
            // properties are false.
            multipart.part().modelFile(edgeModel).addModel()
                    .condition(FluidTankBlock.property(edge.a()), false)
                    .condition(FluidTankBlock.property(edge.b()), false).end();
        }

        // Item model parented to the full tank model.
        provider.itemModels().getBuilder(ServusLogisticsBlocks.FLUID_TANK.getId().getPath())
                .parent(new ModelFile.UncheckedModelFile(provider.modLoc("block/fluid_tank")));
    }

    /** A model with the shared texture variables. */
    private static BlockModelBuilder base(BlockStateProvider provider, String name, Identifier glass, Identifier frame) {
        return provider.models().getBuilder(name)
                .parent(new ModelFile.UncheckedModelFile(provider.mcLoc("block/block")))
                .texture("particle", frame)
                .texture("glass", glass)
                .texture("frame", frame)
                .texture("floor", provider.mcLoc("block/copper_block"));
    }

    /** The floor plate; only its bottom face is culled. */
    private static void floorPlate(BlockModelBuilder model) {
        model.element().from(0, 0, 0).to(16, 1, 16)
                .face(Direction.DOWN).texture("#floor").cullface(Direction.DOWN).end()
                .face(Direction.UP).texture("#floor").end()
                .end();
    }

    /** A single glass face on the given side. */
    private static void glassFace(BlockModelBuilder model, Direction side) {
        // A full-cube element with only one face, culled when that side is covered.
        model.element().from(0, 0, 0).to(16, 16, 16)
                .face(side).texture("#glass").cullface(side).end()
                .end();
    }

    /** The frame bar along one edge, {@link #BAR} pixels thick toward both adjoining sides. */
    private static void edgeBar(BlockModelBuilder model, Edge edge) {
        float[] from = {0, 0, 0};
        float[] to = {16, 16, 16};
        // The edge's third axis keeps 0..16, so the bar runs the whole edge length. For example,
        // UP with NORTH gives y 14..16 and z 0..2.
        for (Direction side : new Direction[]{edge.a(), edge.b()}) {
            int axis = side.getAxis().ordinal();
            if (side.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
                from[axis] = 16 - BAR;
            } else {
                to[axis] = BAR;
            }
        }
        model.element().from(from[0], from[1], from[2]).to(to[0], to[1], to[2])
                .allFaces((face, builder) -> builder.texture("#frame"))
                .end();
    }

}
