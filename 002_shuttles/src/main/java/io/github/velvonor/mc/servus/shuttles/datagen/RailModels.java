/*
 * Generates the rail's block models, multipart blockstate and item model. rail builds one model
 * per RailLook piece plus two dock models through model, which turns RailLook boxes into textured
 * elements. It then has piecePart add one part per combination of rail sides, and adds per-side
 * dock parts. Side indices 0 to 3 mean north, east, south, west in CONNECTED, DOCK and the mask
 * bits, and sides and notRail turn them into blockstate conditions.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ItemModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.rail.RailLook;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Block and item models for the rail. */
final class RailModels {
    /**
     * Connection flags indexed by side, 0 north through 3 west; this order must match DOCK and the
     * mask bits in piecePart.
     */
    private static final BooleanProperty[] CONNECTED = {
        ConnectableBlock.NORTH, ConnectableBlock.EAST,
        ConnectableBlock.SOUTH, ConnectableBlock.WEST };
    private static final BooleanProperty[] DOCK =
        { RailBlock.DOCK_NORTH, RailBlock.DOCK_EAST, RailBlock.DOCK_SOUTH, RailBlock.DOCK_WEST };

    private RailModels() {
    }

    static void rail(BlockStateProvider provider, Block rail, String name) {
        Identifier head = provider.modLoc("block/" + name + "_head");
        Identifier dock = provider.modLoc("block/" + name + "_dock");

        Map<RailLook.Piece, BlockModelBuilder> pieces = new EnumMap<>(RailLook.Piece.class);
        for (RailLook.Piece piece : RailLook.Piece.values()) {
            // Model names use the lowercased piece name, and the item model below points at the
            // one named name_straight.
            pieces.put(piece, model(provider, name + "_" + piece.name().toLowerCase(Locale.ROOT),
                head, dock, RailLook.boxes(piece)));
        }
        BlockModelBuilder dockFrame = model(provider, name + "_dock", head, dock, RailLook.dock());
        BlockModelBuilder dockLongitudinal = model(provider, name + "_dock_inline", head, dock, RailLook.dockInline());

        MultiPartBlockStateBuilder builder = provider.getMultipartBuilder(rail);
        // Each 4-bit mask names one set of rail sides, bit n for side n, so all 16 combinations
        // get a part; mask 5 means north and south.
        for (int mask = 0; mask < 16; mask++) {
            piecePart(builder, mask, pieces);
        }
        for (int side = 0; side < 4; side++) {
            int rotation = side * 90;
            // The dock frame shows on each docked side, turned 90 degrees per side index, so west
            // (side 3) turns 270.
            builder.part().modelFile(dockFrame).rotationY(rotation).addModel()
                .condition(DOCK[side], true);
            // The inline dock piece needs that side docked and neither neighbouring side counting
            // as rail; for side 0 the neighbours are (0+1)%4 = 1, east, and (0+3)%4 = 3, west.
            MultiPartBlockStateBuilder.PartBuilder under = builder.part()
                .modelFile(dockLongitudinal).rotationY(rotation).addModel();
            under.nestedGroup().condition(DOCK[side], true).end();
            notRail(under, (side + 1) % 4);
            notRail(under, (side + 3) % 4);
        }

        // The item reuses the straight block model and only sets its pose in the GUI, item frames
        // and on the ground.
        provider.itemModels().withExistingParent(name, provider.modLoc("block/" + name + "_straight"))
            .transforms()
            .transform(ItemDisplayContext.GUI).rotation(50, 45, 0).translation(0, 2, 0).scale(0.8f).end()
            .transform(ItemDisplayContext.FIXED).rotation(-90, 0, 0).translation(0, 0, -1).scale(0.6f).end()
            .transform(ItemDisplayContext.GROUND).rotation(0, 0, 0).translation(0, 3, 0).scale(0.35f).end()
            .end();
    }

    private static BlockModelBuilder model(BlockStateProvider provider, String name,
            Identifier head, Identifier dock, List<RailLook.Box> boxes) {
        // Parents the vanilla full-block model and binds the texture variables the elements refer
        // to as #head, #wood and #dock; the particle reuses the head texture.
        BlockModelBuilder model = provider.models().withExistingParent(name, "minecraft:block/block")
            .texture("particle", head)
            .texture("head", head)
            .texture("wood", MaterialKind.WOOD.placeholder())
            .texture("dock", dock);
        for (RailLook.Box box : boxes) {
            // The switch has no default, so a new part kind in RailLook will not compile here
            // until it gets a texture.
            String texture = switch (box.part()) {
                case SLEEPER -> "#wood";
                case HEAD -> "#head";
                case DOCK -> "#dock";
            };
            ModelBuilder<BlockModelBuilder>.ElementBuilder element = model.element()
                .from((float) box.x0(), (float) box.y0(), (float) box.z0())
                .to((float) box.x1(), (float) box.y1(), (float) box.z1());
            element.allFaces((direction, face) -> {
                face.texture(texture);
                // Only bottom faces lying on the block floor are culled against the block below;
                // raised boxes keep their bottom face.
                if (direction == Direction.DOWN && box.y0() == 0) {
                    face.cullface(Direction.DOWN);
                }
            });
            element.end();
        }
        return model;
    }

    /**
     * RailLook.of picks the piece and rotation for this set of rail sides, and sides limits the
     * part to states where exactly those sides count as rail.
     */
    private static void piecePart(MultiPartBlockStateBuilder builder, int mask, Map<RailLook.Piece, BlockModelBuilder> pieces) {
        boolean[] rail = new boolean[4];
        for (int side = 0; side < 4; side++) {
            rail[side] = (mask & (1 << side)) != 0;
        }
        RailLook.Placed placed = RailLook.of(rail[0], rail[1], rail[2], rail[3]);
        BlockModelBuilder model = pieces.get(placed.piece());

        if (mask == 0) {
            // Unconnected: turned a quarter when docked only east or west, otherwise left unturned.
            MultiPartBlockStateBuilder.PartBuilder across = builder.part()
                .modelFile(model).rotationY(90).addModel();
            sides(across, rail);
            across.nestedGroup().condition(RailBlock.DOCK_NORTH, false).end();
            across.nestedGroup().condition(RailBlock.DOCK_SOUTH, false).end();
            across.nestedGroup().useOr()
                .condition(RailBlock.DOCK_EAST, true)
                .condition(RailBlock.DOCK_WEST, true).end();

            // Its docking condition, docked north or south or docked neither east nor west, is the
            // exact negation of the across part's, so each unconnected state matches one of the
            // two.
            MultiPartBlockStateBuilder.PartBuilder along = builder.part()
                .modelFile(model).addModel();
            sides(along, rail);
            along.nestedGroup().useOr()
                .nestedGroup().condition(RailBlock.DOCK_NORTH, true).endNestedGroup()
                .nestedGroup().condition(RailBlock.DOCK_SOUTH, true).endNestedGroup()
                .nestedGroup().condition(RailBlock.DOCK_EAST, false).condition(RailBlock.DOCK_WEST, false).endNestedGroup()
                .end();
            return;
        }

        MultiPartBlockStateBuilder.PartBuilder part = builder.part()
            .modelFile(model).rotationY(placed.rotation()).addModel();
        sides(part, rail);
    }

    // A side counts as rail when it is connected and not docked.
    private static void sides(MultiPartBlockStateBuilder.PartBuilder part, boolean[] rail) {
        for (int side = 0; side < 4; side++) {
            if (rail[side]) {
                part.nestedGroup().condition(CONNECTED[side], true).condition(DOCK[side], false).end();
            } else {
                notRail(part, side);
            }
        }
    }

    /**
     * A side is not rail when it is unconnected or docked, the complement of the group sides adds
     * for a rail side.
     */
    private static void notRail(MultiPartBlockStateBuilder.PartBuilder part, int side) {
        part.nestedGroup().useOr().condition(CONNECTED[side], false).condition(DOCK[side], true).end();
    }
}
