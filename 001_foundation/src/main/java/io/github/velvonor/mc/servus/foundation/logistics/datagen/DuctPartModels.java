package io.github.velvonor.mc.servus.foundation.logistics.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctParts;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctShapes;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * Generates the modular duct part models for every line combination: a {@link DuctParts
 * junction} (center, no connections), a center along Z (plus X and Y for stacked lines) and one
 * arm per {@link Direction}. Every model references the shared line, ring and fitting textures
 * through texture variables.
 */
final class DuctPartModels {

    /** How far the fitting ring rises above the tube wall. */
    private static final float RING_LIP = 0.5f;

    private DuctPartModels() {
    }

    /**
     * Generates all part models; returns the Z-axis center model of the item line, the
     * item model of the block.
     */
    static ModelFile generate(BlockStateProvider provider) {
        // Stays null if lineSets() yields no set equal to DuctParts.ITEM; callers then get null as
        // the item model.
        ModelFile base = null;
        for (int lines : DuctParts.lineSets()) {
            // The center box is a cube whatever the axis, so only its texturing depends on the
            // axis. A single line textures every face alike, so its Z model serves all three axes.
            ModelFile center = center(provider, lines, Direction.Axis.Z);
            if (lines == DuctParts.ITEM) {
                base = center;
            }
            junction(provider, lines);
            // Only stacked lines (two or more bits set) put different textures on the across
            // faces, so only they need separate X and Y centers.
            if (Integer.bitCount(lines) >= 2) {
                center(provider, lines, Direction.Axis.X);
                center(provider, lines, Direction.Axis.Y);
            }
            for (Direction direction : Direction.values()) {
                arm(provider, direction, lines);
            }
        }
        return base;
    }

    /** Tube radius by line count - the model mirror of {@link DuctShapes#radius}. */
    private static int radius(int lines) {
        // lines is a bit set; the radius depends only on how many lines are set, not on which
        // ones.
        return DuctShapes.radius(Integer.bitCount(lines));
    }

    /** Model builder with the shared part textures wired up; stacked lines add the bands texture. */
    private static BlockModelBuilder builder(BlockStateProvider provider, String name, int lines) {
        // lines must have at least one bit set, or present.get(0) below throws.
        List<Line> present = DuctParts.lines(lines);
        BlockModelBuilder model = provider.models().getBuilder("block/duct/" + name)
                .texture("particle", provider.modLoc("block/duct_" + present.get(0).id()));
        // Stacked tubes pick size-specific line textures; for example, a radius of 3 selects the
        // "_6" variants.
        int thickness = 2 * radius(lines);
        // Every line's variable is defined, not only the present ones, so each part model resolves
        // all line textures.
        for (Line line : Line.VALUES) {
            model.texture(line.id(), provider.modLoc("block/duct_" + line.id()
                    + (present.size() >= 2 ? "_" + thickness : "")));
        }
        if (present.size() >= 2) {
            model.texture("bands", provider.modLoc("block/duct_" + DuctParts.suffix(lines)));
        }
        return model.texture("ring", provider.modLoc("block/duct_ring"))
                .texture("fitting", provider.modLoc("block/duct_fitting_" + DuctShapes.fittingRadius(present.size())));
    }

    /** The no-connections junction: bare fitting body. */
    private static void junction(BlockStateProvider provider, int lines) {
        BlockModelBuilder model = builder(provider, DuctParts.centerName(lines, null), lines);
        // The junction uses the fitting radius rather than the tube radius.
        int r = DuctShapes.fittingRadius(Integer.bitCount(lines));
        float lo = 8 - r;
        float hi = 8 + r;
        model.element()
                .from(lo, lo, lo).to(hi, hi, hi)
                .allFaces((face, faceBuilder) -> faceBuilder.texture("#fitting"))
                .end();
    }

    /** Straight center element along {@code along}: the tube cross-section. */
    private static ModelFile center(BlockStateProvider provider, int lines, Direction.Axis along) {
        BlockModelBuilder model = builder(provider, DuctParts.centerName(lines, along), lines);
        int r = radius(lines);
        float lo = 8 - r;
        float hi = 8 + r;
        skinBox(model, lines, along, lo, lo, lo, hi, hi, hi);
        return model;
    }

    /** Straight arm toward {@code direction} plus the ring at its opening. */
    private static void arm(BlockStateProvider provider, Direction direction, int lines) {
        BlockModelBuilder model = builder(provider, DuctParts.armName(direction, lines), lines);
        int r = radius(lines);
        Direction.Axis along = direction.getAxis();
        float lo = 8 - r;
        float hi = 8 + r;
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // The arm runs from the center box surface to the block face; with r = 3, a positive arm
        // spans 11..16 and a negative one 0..5.
        float inner = positive ? hi : lo;
        float outer = positive ? 16 : 0;
        float[] min = {lo, lo, lo};
        float[] max = {hi, hi, hi};
        set(min, along, Math.min(inner, outer));
        set(max, along, Math.max(inner, outer));
        skinBox(model, lines, along, min[0], min[1], min[2], max[0], max[1], max[2]);
        ring(model, direction, lines, r);
    }

    /**
     * The ring around the arm's last pixel toward {@code direction}: tinted slabs
     * {@link #RING_LIP} thick around the tube wall, each leaving out the face that touches the tube.
     */
    private static void ring(BlockModelBuilder model, Direction direction, int lines, int r) {
        Direction.Axis along = direction.getAxis();
        Direction.Axis across = across(along);
        Direction.Axis third = third(along, across);
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // The ring takes the outermost pixel of the arm: 15..16 on the positive side, 0..1 on the
        // negative side.
        float a0 = positive ? 15 : 0;
        float a1 = positive ? 16 : 1;
        float in0 = 8 - r;
        float in1 = 8 + r;
        // With r = 3 the lips span 4.5..5 and 11..11.5, outside the tube wall at 5..11.
        float out0 = in0 - RING_LIP;
        float out1 = in1 + RING_LIP;
        List<Line> present = DuctParts.lines(lines);
        int first = DuctParts.ringTint(present.get(0), direction);
        int last = DuctParts.ringTint(present.get(present.size() - 1), direction);
        // The two sides across the pipe, tinted with the first and the last line.
        slab(model, along, a0, a1, across, out0, in0, third, out0, out1,
                Direction.get(Direction.AxisDirection.POSITIVE, across), first);
        slab(model, along, a0, a1, across, in1, out1, third, out0, out1,
                Direction.get(Direction.AxisDirection.NEGATIVE, across), last);
        // The two remaining sides, split into one segment per line, each tinted with its line.
        int n = present.size();
        for (int i = 0; i < n; i++) {
            int tint = DuctParts.ringTint(present.get(i), direction);
            // Equal float segments of the tube width; with r = 3 and two lines, 5..8 and 8..11.
            float c0 = in0 + (in1 - in0) * i / n;
            float c1 = in0 + (in1 - in0) * (i + 1) / n;
            slab(model, along, a0, a1, third, out0, in0, across, c0, c1,
                    Direction.get(Direction.AxisDirection.POSITIVE, third), tint);
            slab(model, along, a0, a1, third, in1, out1, across, c0, c1,
                    Direction.get(Direction.AxisDirection.NEGATIVE, third), tint);
        }
    }

    /**
     * Returns the one axis that is neither a nor b; a and b must differ.
     */
    private static Direction.Axis third(Direction.Axis a, Direction.Axis b) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis != a && axis != b) {
                return axis;
            }
        }
        throw new IllegalArgumentException("axes must differ");
    }

    private static void slab(BlockModelBuilder model, Direction.Axis alongAxis, float a0, float a1, Direction.Axis axisB,
            float b0, float b1, Direction.Axis axisC, float c0, float c1, Direction skip, int tint) {
        // along, axisB and axisC are distinct, so all three components are set.
        float[] min = new float[3];
        float[] max = new float[3];
        set(min, alongAxis, a0);
        set(max, alongAxis, a1);
        set(min, axisB, b0);
        set(max, axisB, b1);
        set(min, axisC, c0);
        set(max, axisC, c1);
        var element = model.element().from(min[0], min[1], min[2]).to(max[0], max[1], max[2]);
        for (Direction face : Direction.values()) {
            // The skipped face lies against the tube wall and would be hidden anyway.
            if (face != skip) {
                element.face(face).texture("#ring").tintindex(tint).end();
            }
        }
        element.end();
    }

    private static void set(float[] vector, Direction.Axis axis, float value) {
        // Axis ordinals X, Y, Z index the x, y, z components used by from/to.
        vector[axis.ordinal()] = value;
    }

    private static Direction.Axis across(Direction.Axis along) {
        // Always an axis other than along: Z for X, and X for Y or Z.
        return along == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * A straight skinned element: single lines uniformly, stacked lines with the outer lines
     * on the faces along the across axis and the bands texture on all other faces.
     */
    private static void skinBox(BlockModelBuilder model, int lines, Direction.Axis along, float x0, float y0, float z0,
            float x1, float y1, float z1) {
        var element = model.element().from(x0, y0, z0).to(x1, y1, z1);
        List<Line> present = DuctParts.lines(lines);
        if (present.size() == 1) {
            element.allFaces((face, faceBuilder) -> faceBuilder.texture("#" + present.get(0).id()));
            element.end();
            return;
        }
        Direction.Axis across = across(along);
        for (Direction face : Direction.values()) {
            var builder = element.face(face);
            if (face.getAxis() == across) {
                // The negative across face shows the first line and the positive one the last, as
                // the ring does.
                Line outer = face.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                        ? present.get(0)
                        : present.get(present.size() - 1);
                builder.texture("#" + outer.id());
            } else {
                builder.texture("#bands");
            }
            builder.end();
        }
        element.end();
    }
}
