/*
 * Generates the fluid gantry's block models, multipart blockstate and inventory model. Each part
 * is first described as a list of Box records, and model() turns a list into elements via
 * element(), all sharing the texture variables that base() binds. gantry() builds the low leg,
 * high leg and beam models, then for the Z and X axes binds them to the matching PART values,
 * turning the X copies 90 degrees. It also adds one sign part per mode and lamp state, gated by
 * the node's ONLINE and ACTIVITY properties. item() lays the same box lists out with
 * shiftedElement() into one model three blocks wide and two high.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlock;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryPart;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;

/**
 * Fluid gantry meshes: low and high legs, a beam with one sign model per
 * mode and lamp state, and a combined inventory model of the whole gantry.
 */
final class GantryModels {
    private static final Identifier STEEL =
            Identifier.fromNamespaceAndPath("servus_foundation", "block/electric_pump_steel");
    private static final Identifier GLASS =
            Identifier.fromNamespaceAndPath("servus_foundation", "block/fluid_tank_glass");
    private static final Identifier COPPER =
            Identifier.withDefaultNamespace("block/copper_block");

    /**
     * Inset of the beam's ends from the block edges, in pixels.
     */
    private static final float BEAM_END = 1f / 20f;
    /**
     * Only the four horizontal faces; the glass boxes use this set, so they get no top or bottom
     * face.
     */
    private static final Set<Direction> SIDES = EnumSet.of(Direction.NORTH,
            Direction.SOUTH, Direction.EAST, Direction.WEST);
    /**
     * Lamp states, each with its own sign texture.
     */
    private static final String[] LAMPS = {"off", "idle", "working", "blocked"};

    private GantryModels() {
    }

    /**
     * One part box: which faces exist, where they take their texture, and
     * optionally the outward face that carries a separate texture with
     * explicit UVs.
     */
    private record Box(float x0, float y0, float z0, float x1, float y1, float z1,
                       String texture, Set<Direction> faces,
                       String front, float frontV) {
        /**
         * A box with a chosen subset of faces and no front texture, as used for the glass shells.
         */
        Box(float x0, float y0, float z0, float x1, float y1, float z1,
            String texture, Set<Direction> faces) {
            this(x0, y0, z0, x1, y1, z1, texture, faces, null, 0);
        }

        /**
         * A box with all six faces in one texture.
         */
        Box(float x0, float y0, float z0, float x1, float y1, float z1, String texture) {
            this(x0, y0, z0, x1, y1, z1, texture, EnumSet.allOf(Direction.class));
        }

        /**
         * A box whose outward face takes the front texture with UVs 0,0,16,frontV while every
         * other face is steel. This overload is chosen over the Set one because the last argument
         * is a number, so the plates passing 16 land here.
         */
        Box(float x0, float y0, float z0, float x1, float y1, float z1,
            String front, float frontV) {
            this(x0, y0, z0, x1, y1, z1, "#steel", EnumSet.allOf(Direction.class), front, frontV);
        }

        /** The face pointing away from the block centre along z. */
        Direction outward() {
            // Decided by z0 alone: the plate at z0 15.725 and the sign at z0 13.15 face SOUTH,
            // while the plate at z0 -0.175 and the sign at z0 2.35 face NORTH.
            return z0 > 8 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /**
     * The three part models are built once and reused for both axes; the sign parts follow, and
     * the inventory model comes last.
     */
    static void gantry(BlockStateProvider provider, Block block, String name) {
        Identifier iron = provider.modLoc("block/heavy_rack_iron");
        Identifier plate = provider.modLoc("block/" + name + "_plate");
        BlockModelBuilder legLow = model(provider, name + "_leg_low", iron, plate, legLow());
        BlockModelBuilder legHigh = model(provider, name + "_leg_high", iron, plate, legHigh());
        BlockModelBuilder beam = model(provider, name + "_beam", iron, plate, beam());

        MultiPartBlockStateBuilder builder = provider.getMultipartBuilder(block);
        for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.Z, Direction.Axis.X}) {
            int rotation = axis == Direction.Axis.X ? 90 : 0;
            // Every part is bound to its axis; the X variant is the Z model turned 90 degrees.
            builder.part().modelFile(legLow).rotationY(rotation).addModel()
                    .condition(FluidGantryBlock.PART, GantryPart.LEFT_LOW, GantryPart.RIGHT_LOW)
                    .condition(FluidGantryBlock.AXIS, axis);
            builder.part().modelFile(legHigh).rotationY(rotation).addModel()
                    .condition(FluidGantryBlock.PART, GantryPart.LEFT_HIGH, GantryPart.RIGHT_HIGH)
                    .condition(FluidGantryBlock.AXIS, axis);
            builder.part().modelFile(beam).rotationY(rotation).addModel()
                    .condition(FluidGantryBlock.PART, GantryPart.BEAM)
                    .condition(FluidGantryBlock.AXIS, axis);

            // One sign model per (mode, lamp state); "off" means the node is
            // offline, any other lamp matches the node's activity.
            for (GantryMode mode : GantryMode.values()) {
                for (String lamp : LAMPS) {
                    // signModel runs inside the axis loop, so it is called once per mode and lamp
                    // for each axis; its model name and its sign texture path are both
                    // <name>_sign_<mode>_<lamp>.
                    BlockModelBuilder sign = signModel(provider, name, mode, lamp, iron, plate);
                    MultiPartBlockStateBuilder.PartBuilder part = builder.part().modelFile(sign).rotationY(rotation).addModel()
                            .condition(FluidGantryBlock.PART, GantryPart.BEAM)
                            .condition(FluidGantryBlock.AXIS, axis)
                            .condition(FluidGantryBlock.MODE, mode)
                            .condition(StorageNodeBlocks.ONLINE, !lamp.equals("off"));
                    // The off sign has no ACTIVITY condition, so it shows for every activity while
                    // the node is offline. For the other lamps, the uppercased string must name an
                    // Activity constant, e.g. working becomes WORKING; otherwise valueOf throws
                    // IllegalArgumentException and generation stops.
                    if (!lamp.equals("off")) {
                        part.condition(StorageNodeBlocks.ACTIVITY,
                                StorageNodeBlocks.Activity.valueOf(lamp.toUpperCase(Locale.ROOT)));
                    }
                }
            }
        }

        // item() builds its own elements from the part lists rather than reusing the models above.
        item(provider, name, iron, plate);
    }

    // — parts ————————————————————————————————————————————————————————————————

    private static List<Box> legLow() {
        List<Box> boxes = new ArrayList<>();
        // A steel base slab at y 0..2; being steel with y0 at 0, its bottom face is the one
        // element() culls against the block below.
        boxes.add(new Box(0, 0, 0, 16, 2, 16, "#steel"));
        posts(boxes, 2, 16);
        // A glass shell inset 0.3 px inside the posts, with side faces only.
        boxes.add(new Box(0.3f, 2, 0.3f, 15.7f, 16, 15.7f, "#glass", SIDES));
        return boxes;
    }

    private static List<Box> legHigh() {
        List<Box> boxes = new ArrayList<>();
        // In the high leg the posts and glass run from the floor to y 13, under a full-width steel
        // cap at 13..16.
        posts(boxes, 0, 13);
        boxes.add(new Box(0.3f, 0, 0.3f, 15.7f, 13, 15.7f, "#glass", SIDES));
        boxes.add(new Box(0, 13, 0, 16, 16, 16, "#steel"));
        // Plates on both z faces of the leg.
        boxes.add(new Box(5, 3, 15.725f, 11, 9, 16.175f, "#plate", 16));
        boxes.add(new Box(5, 3, -0.175f, 11, 9, 0.275f, "#plate", 16));
        return boxes;
    }

    /**
     * Adds four 2x2 iron columns at the block corners, with x and z each 0..2 or 14..16, between
     * heights y0 and y1.
     */
    private static void posts(List<Box> boxes, float y0, float y1) {
        for (float x : new float[]{0, 14}) {
            for (float z : new float[]{0, 14}) {
                boxes.add(new Box(x, y0, z, x + 2, y1, z + 2, "#iron"));
            }
        }
    }

    private static List<Box> beam() {
        // The beam runs along x and, with the inset, spans 0.05..15.95, so beams in adjacent
        // blocks leave a 0.1 px gap between their end faces.
        float x0 = BEAM_END;
        float x1 = 16 - BEAM_END;
        List<Box> boxes = new ArrayList<>();
        boxes.add(new Box(x0, 9, 2, x1, 10.5f, 14, "#steel"));        // lower rail
        boxes.add(new Box(x0, 10.5f, 6.8f, x1, 14, 9.2f, "#iron"));   // web
        boxes.add(new Box(x0, 14, 2, x1, 16, 14, "#steel"));          // top rail
        // The pipe is split at x 6 and 10, where the head box starts and ends, so the two copper
        // pieces stop at its sides.
        boxes.add(new Box(x0, 7, 7, 6, 9, 9, "#copper"));             // copper pipes
        boxes.add(new Box(10, 7, 7, x1, 9, 9, "#copper"));
        boxes.add(new Box(6, 4, 6, 10, 9, 10, "#steel"));             // head
        return boxes;
    }

    /**
     * The nozzle below the head, used only by the item model; nozzleTop is shared, so the copper
     * tip's top meets the iron nozzle's bottom at y 3.5.
     */
    private static List<Box> spout() {
        float nozzleTop = 3.5f;
        return List.of(
                new Box(6.75f, nozzleTop, 6.75f, 9.25f, 4.4f, 9.25f, "#iron"),
                new Box(6.4f, 2.5f, 6.4f, 9.6f, nozzleTop, 9.6f, "#copper"));
    }

    private static List<Box> signs() {
        // Two sign panels, each 0.5 px thick, on either side of the web (z 6.8..9.2) and inside
        // the rails' z 2..14; the outward face maps the top six pixel rows of the sign texture.
        return List.of(
                new Box(3.5f, 10.65f, 13.15f, 12.5f, 13.85f, 13.65f, "#sign", 6),
                new Box(3.5f, 10.65f, 2.35f, 12.5f, 13.85f, 2.85f, "#sign", 6));
    }

    // — models —————————————————————————————————————————————————————————————

    /**
     * The two sign boxes, their outward faces textured for one mode and lamp state.
     */
    private static BlockModelBuilder signModel(BlockStateProvider provider, String name,
                                               GantryMode mode, String lamp,
                                               Identifier iron, Identifier plate) {
        String model = name + "_sign_" + mode.getSerializedName() + "_" + lamp;
        // base() supplies steel and the other shared variables, which the sign boxes need because
        // their non-front faces are steel; only the sign texture varies per mode and lamp.
        BlockModelBuilder builder = base(provider, model, iron, plate)
                .texture("sign", provider.modLoc("block/" + model));
        for (Box box : signs()) {
            element(builder, box);
        }
        return builder;
    }

    private static BlockModelBuilder base(BlockStateProvider provider, String model,
                                          Identifier iron, Identifier plate) {
        // Binds every texture variable that any Box uses, so one base serves the part, sign and
        // item models alike; the particle texture is steel.
        return provider.models().withExistingParent(model, "minecraft:block/block")
                .texture("particle", STEEL)
                .texture("steel", STEEL)
                .texture("iron", iron)
                .texture("glass", GLASS)
                .texture("copper", COPPER)
                .texture("plate", plate);
    }

    private static BlockModelBuilder model(BlockStateProvider provider, String model,
                                           Identifier iron, Identifier plate,
                                           List<Box> boxes) {
        BlockModelBuilder builder = base(provider, model, iron, plate);
        for (Box box : boxes) {
            element(builder, box);
        }
        return builder;
    }

    private static void element(BlockModelBuilder builder, Box box) {
        ModelBuilder.ElementBuilder element = builder.element()
                .from(box.x0(), box.y0(), box.z0())
                .to(box.x1(), box.y1(), box.z1());
        for (Direction direction : box.faces()) {
            ModelBuilder.ElementBuilder.FaceBuilder face = element.face(direction).texture(box.texture());
            // Only a box built with a front texture overrides its outward face, swapping in the
            // front texture with UVs 0,0,16,frontV; other faces get no explicit UVs here.
            if (box.front() != null && direction == box.outward()) {
                face.texture(box.front()).uvs(0, 0, 16, box.frontV());
            }
            // Culls only a steel bottom at y 0, which among these parts is the low leg's base
            // slab. The high leg's posts also start at y 0 but are iron, and the glass has no DOWN
            // face, so neither is culled.
            if (direction == Direction.DOWN && box.y0() == 0 && box.texture().equals("#steel")) {
                face.cullface(Direction.DOWN);
            }
        }
    }

    /**
     * Same element, shifted by dx/dy, with explicit UVs taken from the
     * unshifted box so the shift doesn't change the texture mapping.
     */
    private static void shiftedElement(BlockModelBuilder builder, Box box, float dx, float dy) {
        // Only x and y move; z keeps the box's own values, since item() lays every part out in the
        // same depth.
        ModelBuilder.ElementBuilder element = builder.element()
                .from(box.x0() + dx, box.y0() + dy, box.z0())
                .to(box.x1() + dx, box.y1() + dy, box.z1());
        for (Direction direction : box.faces()) {
            ModelBuilder.ElementBuilder.FaceBuilder face = element.face(direction).texture(box.texture());
            if (box.front() != null && direction == box.outward()) {
                face.texture(box.front()).uvs(0, 0, 16, box.frontV());
            } else {
                // UVs come from the unshifted box, so a leg moved by dx -16 samples the same
                // texture region as in its block model; no cullface is set on shifted elements.
                float[] uv = defaultUv(box, direction);
                face.uvs(uv[0], uv[1], uv[2], uv[3]);
            }
        }
    }

    /**
     * Default UVs for one face of a box, computed from its coordinates
     * clamped to the block.
     */
    private static float[] defaultUv(Box box, Direction direction) {
        // Clamping keeps UVs inside 0..16 for boxes that stick out of the block: the plate at z
        // -0.175..0.275 is mapped as z 0..0.275.
        float x0 = clamp(box.x0()), x1 = clamp(box.x1());
        float y0 = clamp(box.y0()), y1 = clamp(box.y1());
        float z0 = clamp(box.z0()), z1 = clamp(box.z1());
        return switch (direction) {
            case DOWN -> new float[]{x0, 16 - z1, x1, 16 - z0};
            case UP -> new float[]{x0, z0, x1, z1};
            // North and east mirror the horizontal axis, and every side face flips y. For example,
            // a north face over x 5..11, y 3..9 gives u 5..11, v 7..13.
            case NORTH -> new float[]{16 - x1, 16 - y1, 16 - x0, 16 - y0};
            case SOUTH -> new float[]{x0, 16 - y1, x1, 16 - y0};
            case WEST -> new float[]{z0, 16 - y1, z1, 16 - y0};
            case EAST -> new float[]{16 - z1, 16 - y1, 16 - z0, 16 - y0};
        };
    }

    private static float clamp(float pixel) {
        return Math.clamp(pixel, 0f, 16f);
    }

    private static void item(BlockStateProvider provider, String name,
                             Identifier iron, Identifier plate) {
        // The item shows the storage mode sign in its off state.
        BlockModelBuilder whole = base(provider, name + "_item", iron, plate)
                .texture("sign", provider.modLoc("block/" + name + "_sign_storage_off"));
        // Legs go one block to either side (dx -16 and 16), with the low legs on the bottom row
        // and the high legs on the row above (dy 16). The beam, spout and signs sit in the middle
        // column at dy 16, so the model spans x -16..32 and y 0..32.
        for (float dx : new float[]{-16, 16}) {
            legLow().forEach(box -> shiftedElement(whole, box, dx, 0));
            legHigh().forEach(box -> shiftedElement(whole, box, dx, 16));
        }
        beam().forEach(box -> shiftedElement(whole, box, 0, 16));
        spout().forEach(box -> shiftedElement(whole, box, 0, 16));
        signs().forEach(box -> shiftedElement(whole, box, 0, 16));
        // The item model inherits the combined model and shrinks it to fit: scale 0.3 in the GUI
        // and item frames, 0.2 on the ground and in third person, and 0.25 in first person.
        provider.itemModels().withExistingParent(name, provider.modLoc("block/" + name + "_item"))
                .transforms()
                .transform(ItemDisplayContext.GUI).rotation(30, 225, 0).translation(0, -1, 0).scale(0.3f).end()
                .transform(ItemDisplayContext.GROUND).rotation(0, 0, 0).translation(0, 2, 0).scale(0.2f).end()
                .transform(ItemDisplayContext.FIXED).rotation(0, 0, 0).translation(0, -1, 0).scale(0.3f).end()
                .transform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).rotation(75, 45, 0).translation(0, 2.5f, 0).scale(0.2f).end()
                .transform(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND).rotation(0, 45, 0).translation(0, 0, 0).scale(0.25f).end()
                .end();
    }
}
