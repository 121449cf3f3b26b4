package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Procedural models for the shuttle body, its drive families and its tool modules.
 */
final class ShuttleModels {

    private static final String CHASSIS = "minecraft:block/smooth_stone";
    private static final String WHEEL = "minecraft:block/coal_block";
    private static final String TRACK = "minecraft:block/blackstone";
    private static final String STEEL = "servus_foundation:block/electric_pump_steel";
    private static final String DARK_IRON = "servus_shuttles:block/heavy_rack_iron";
    private static final String ARM = "minecraft:block/yellow_terracotta";
    private static final String IRON = "minecraft:block/iron_block";

    private ShuttleModels() {}

    static void shuttle(BlockStateProvider provider) {
        body(provider, 1, "minecraft:block/oak_planks");
        body(provider, 2, "minecraft:block/iron_block");
        body(provider, 3, "minecraft:block/diamond_block");
        drives(provider);
        handling(provider);
        harvester(provider);
        spreader(provider);
        tanker(provider);

        provider.itemModels().withExistingParent("shuttle", part(provider, "body_mk1"));
        provider.itemModels().withExistingParent("shuttle_mk2", part(provider, "body_mk2"));
        provider.itemModels().withExistingParent("shuttle_mk3", part(provider, "body_mk3"));
        // These names must match the three item models created above.
        for (String item : new String[] {"shuttle", "shuttle_mk2", "shuttle_mk3"}) {
            provider.itemModels().itemModelType(provider.modLoc(item), "servus_shuttles:shuttle");
            provider.itemModels().oversizedInGui(provider.modLoc(item));
        }
    }

    /** The cab. Tier 1 is open-topped; tiers 2 and 3 have a closed deck. */
    private static void body(BlockStateProvider provider, int tier, String hold) {
        BlockModelBuilder model = model(provider, "body_mk" + tier, hold);
        box(model, 2, 2, 2, 14, 4, 14, CHASSIS); // chassis

        if (tier == 1) {
            box(model, 2, 4, 2, 14, 9, 3, hold); // front
            box(model, 2, 4, 13, 14, 9, 14, hold);
            // The side walls run only from z 3 to 13, so they fill the gap between the front and
            // back walls without overlapping them.
            box(model, 2, 4, 3, 3, 9, 13, hold); // sides, open to the sky
            box(model, 13, 4, 3, 14, 9, 13, hold);
            return;
        }

        // Any tier other than 1 gets the closed deck, and only tier 3 adds studs.
        box(model, 2, 4, 2, 14, 10, 14, hold); // walls
        box(model, 2, 10, 2, 14, 11, 14, CHASSIS); // deck plating
        if (tier == 3) {
            // Gold corner studs on the deck.
            String gold = "minecraft:block/gold_block";
            box(model, 2, 11, 2, 4, 12, 4, gold);
            box(model, 12, 11, 2, 14, 12, 4, gold);
            box(model, 2, 11, 12, 4, 12, 14, gold);
            box(model, 12, 11, 12, 14, 12, 14, gold);
        }
    }

    /** One model per drive family. */
    private static void drives(BlockStateProvider provider) {
        // Four wheels.
        BlockModelBuilder fourWheels = model(provider, "drive_0", WHEEL);
        wheels(fourWheels, 4, 3, 9);
        // Six wheels.
        BlockModelBuilder sixWheels = model(provider, "drive_1", WHEEL);
        // Diameter 3.5 with a 4 spacing: the last wheel ends at z 13.75, just inside the chassis
        // end at 14.
        wheels(sixWheels, 3.5F, 2.25F, 6.25F, 10.25F);
        // Tracks.
        BlockModelBuilder tracks = model(provider, "drive_2", TRACK);
        tracks(tracks);
        // Tracks plus a spoiler.
        BlockModelBuilder race = model(provider, "drive_3", TRACK);
        tracks(race);
        spoiler(race);
    }

    /**
     * The racing spoiler: a flat wing with endplates, held up by two raked struts.
     */
    private static void spoiler(BlockModelBuilder m) {
        // The wing.
        box(m, 0.5F, 14, -1, 15.5F, 15, 2.5F, STEEL);
        // Endplates.
        box(m, 0.0F, 12.5F, -1.5F, 0.5F, 15.5F, 3.0F, DARK_IRON);
        box(m, 15.5F, 12.5F, -1.5F, 16.0F, 15.5F, 3.0F, DARK_IRON);
        // Two raked struts up to the wing.
        for (float x : new float[] {5.5F, 9.5F}) {
            strut(m, x, 9.0F, 3.0F, 14.4F, 0.75F);
        }
    }

    /** A member running from {@code (y0, z0)} to {@code (y1, z1)}, drawn as a bar rotated about X. */
    private static void strut(BlockModelBuilder m, float x, float y0, float z0, float y1, float z1) {
        // For the spoiler strut, going from (9, 3) to (14.4, 0.75) gives a length of about 5.85
        // and an angle of about -22.6 degrees. The top end sits inside the wing slab, which runs
        // from y 14 to 15.
        float len = (float) Math.hypot(y1 - y0, z1 - z0);
        float deg = (float) Math.toDegrees(Math.atan2(z1 - z0, y1 - y0));
        // The bar is 1 wide in x, centred on z0, and rises from y0. Rotating about its base keeps
        // the lower end at (y0, z0).
        element(m, x, y0, z0 - 0.5F, x + 1, y0 + len, z0 + 0.5F, STEEL)
                .rotation().origin(x + 0.5F, y0, z0).axis(Direction.Axis.X).angle(deg).end().end();
    }

    /** Wheels on both sides, each with a hub on the outer face and an inner axle block. */
    private static void wheels(BlockModelBuilder m, float diameter, float... zs) {
        float hub = 1;
        for (float z : zs) {
            float mid = diameter / 2;
            // Per side: wheel x range, hub x range, axle x range.
            for (float[] side : new float[][] {{1, 2, 0.5F, 1, 2, 4}, {14, 15, 15, 15.5F, 12, 14}}) {
                // The wheel is drawn as two overlapping boxes that form a cross-shaped profile:
                // one is full height but cut 0.5 short at each z end, the other is full length but
                // cut 0.5 short in height.
                box(m, side[0], 0, z + 0.5F, side[1], diameter, z + diameter - 0.5F, WHEEL);
                // The 0.1 inset keeps this box's side faces off the side faces of the first box.
                box(m, side[0] + 0.1F, 0.5F, z, side[1] - 0.1F, diameter - 0.5F, z + diameter, WHEEL);
                // The 1 by 1 hub is centred on the wheel. With diameter 4 at z 3, it covers y 1.5
                // to 2.5 and z 4.5 to 5.5.
                box(m, side[2], mid - hub / 2, z + mid - hub / 2, side[3], mid + hub / 2,
                        z + mid + hub / 2, IRON);
                box(m, side[4], 0, z + 0.5F, side[5], 2, z + diameter - 0.5F, WHEEL);
            }
        }
    }

    /** Two tread belts with guide wheels. */
    private static void tracks(BlockModelBuilder m) {
        // The belts run from z 2.05 to 13.95, just inside the chassis ends at 2 and 14.
        box(m, 1.75F, 0, 2.05F, 4.25F, 3, 13.95F, TRACK);
        box(m, 11.75F, 0, 2.05F, 14.25F, 3, 13.95F, TRACK);
        for (float z : new float[] {3.5F, 7.5F, 11.5F}) {
            box(m, 1.25F, 1, z, 1.75F, 2, z + 1, IRON);
            box(m, 14.25F, 1, z, 14.75F, 2, z + 1, IRON);
        }
    }

    /** Fork lift in two heights. */
    private static void handling(BlockStateProvider provider) {
        BlockModelBuilder low = model(provider, "handling_1", ARM);
        mastAndForks(low, 9);

        BlockModelBuilder tall = model(provider, "handling_2", ARM);
        mastAndForks(tall, 13);
        // Boom with a hanging hook.
        box(tall, 7, 12, 1, 9, 13, 10, ARM);
        box(tall, 7.5F, 10, 9, 8.5F, 12, 10, IRON);
    }

    /** Two masts, a crossbeam and the fork tips. */
    private static void mastAndForks(BlockModelBuilder m, float height) {
        box(m, 3, 1, 1, 4, height, 2, ARM);
        box(m, 12, 1, 1, 13, height, 2, ARM);
        box(m, 4, 3, 1, 12, 4, 2, ARM);
        box(m, 5, 0.5F, 0, 6, 1.5F, 2, IRON);
        box(m, 10, 0.5F, 0, 11, 1.5F, 2, IRON);
    }

    /** Harvester: a reel across the front on two side arms, with a cutter bar below. */
    private static void harvester(BlockStateProvider provider) {
        String blade = "minecraft:block/hay_block_side";
        BlockModelBuilder m = model(provider, "tool_harvester", blade);
        // Side arms.
        box(m, 2.05F, 3.05F, 13.05F, 3, 5.95F, 16.95F, IRON);
        box(m, 13, 3.05F, 13.05F, 13.95F, 5.95F, 16.95F, IRON);
        // Reel, wider than the hull, stepped at top and bottom.
        box(m, -2, 4, 15, 18, 6, 17, blade);
        box(m, -2, 6, 15.5F, 18, 7, 16.5F, blade);
        box(m, -2, 3, 15.5F, 18, 4, 16.5F, blade);
        box(m, -2, 0.5F, 15, 18, 1.5F, 18, "minecraft:block/iron_bars");
    }

    /** Spreader: a hopper on two side arms feeding a wide spreading bar. */
    private static void spreader(BlockStateProvider provider) {
        String hopper = "minecraft:block/hopper_outside";
        String bone = "minecraft:block/bone_block_side";
        BlockModelBuilder m = model(provider, "tool_spreader", hopper);
        // Side arms.
        box(m, 2.05F, 3, -1, 3, 6, 2.5F, IRON);
        box(m, 13, 3, -1, 13.95F, 6, 2.5F, IRON);
        // Hopper with its rim and lower funnel.
        box(m, 3, 6, -4, 13, 11, 0, hopper);
        box(m, 2.5F, 11, -4.5F, 13.5F, 12, 0, IRON);
        box(m, 5, 3, -3, 11, 6, -1, hopper);
        box(m, 7, 1.5F, -2.5F, 9, 3, -1.5F, IRON);
        // Spreading bar, hung at both ends.
        box(m, -2, 0.5F, -3.5F, 18, 1.5F, -1.5F, bone);
        box(m, -2, 1.5F, -3, -1, 3, -2, IRON);
        box(m, 17, 1.5F, -3, 18, 3, -2, IRON);
    }

    /** Tanker: a stepped steel tank with iron bands, standing on two saddles. */
    private static void tanker(BlockStateProvider provider) {
        BlockModelBuilder m = model(provider, "tool_tanker", STEEL);
        // Tank shell, stepped to approximate a round cross-section.
        box(m, 4.5F, 11.25F, 2.6F, 11.5F, 14.75F, 13.4F, STEEL);
        box(m, 5, 10.25F, 2.65F, 11, 15.75F, 13.35F, STEEL);
        box(m, 6, 9.5F, 2.7F, 10, 16.5F, 13.3F, STEEL);
        // Bands around the shell.
        for (float z : new float[] {4, 11}) {
            box(m, 4.3F, 11.05F, z, 11.7F, 14.95F, z + 1, DARK_IRON);
            box(m, 4.8F, 10.05F, z + 0.05F, 11.2F, 15.95F, z + 0.95F, DARK_IRON);
            box(m, 5.8F, 9.3F, z + 0.1F, 10.2F, 16.7F, z + 0.9F, DARK_IRON);
        }
        // Saddles.
        for (float z : new float[] {5.5F, 9.5F}) {
            box(m, 5.25F, 4.05F, z, 10.75F, 10.3F, z + 1, DARK_IRON);
        }
        // Filler cap.
        box(m, 7, 16.3F, 7, 9, 17.3F, 9, "minecraft:block/copper_block");
        // Side plates.
        box(m, 4.2F, 11.75F, 6, 4.6F, 14.25F, 10, DARK_IRON);
        box(m, 11.4F, 11.75F, 6, 11.8F, 14.25F, 10, DARK_IRON);
    }

    private static Identifier part(BlockStateProvider provider, String name) {
        // This must use the same "shuttle/" prefix as model(), or item parents will not resolve.
        return provider.modLoc("shuttle/" + name);
    }

    private static BlockModelBuilder model(BlockStateProvider provider, String name, String particle) {
        return provider.models().getBuilder("shuttle/" + name)
                .parent(new ModelFile.UncheckedModelFile("minecraft:block/block"))
                .texture("particle", particle);
    }

    /** A plain box, all six faces. */
    private static void box(
            BlockModelBuilder m,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            String texture) {
        element(m, x1, y1, z1, x2, y2, z2, texture).end();
    }

    /** A box builder with UVs clamped to the 0-16 texture space. */
    private static ModelBuilder.ElementBuilder element(
            BlockModelBuilder m, float x1, float y1, float z1, float x2, float y2, float z2, String texture) {
        // The texture key is the file name after the last slash, so two textures with the same
        // file name in different folders share one key and the later call replaces the earlier one
        // for the whole model.
        String key = texture.substring(texture.lastIndexOf('/') + 1);
        m.texture(key, texture);
        // Each UV extent is the face's size in model units, capped at 16 so that oversized boxes
        // stretch one full texture. For example, the harvester reel is 20 wide and maps 0 to 16.
        float dx = Math.min(16, x2 - x1), dy = Math.min(16, y2 - y1), dz = Math.min(16, z2 - z1);
        return m.element().from(x1, y1, z1).to(x2, y2, z2)
                .allFaces((direction, face) -> {
                    // Y faces span x by z, X faces span z by y, and Z faces span x by y.
                    float s = direction.getAxis() == Direction.Axis.Y ? dx
                            : direction.getAxis() == Direction.Axis.X ? dz : dx;
                    float t = direction.getAxis() == Direction.Axis.Y ? dz
                            : direction.getAxis() == Direction.Axis.X ? dy : dy;
                    face.texture("#" + key).uvs(0, 0, s, t);
                });
    }
}
