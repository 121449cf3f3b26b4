package io.github.velvonor.mc.servus.foundation.logistics.duct;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * Model data properties shared between the duct block entity and its model.
 */
public final class DuctModelData {
    public static final ModelProperty<PanelSet> PANELS = new ModelProperty<>();
    public static final ModelProperty<Integer> LINES = new ModelProperty<>();
    /** Arm data by side 0..5. */
    public static final ModelProperty<int[]> ARMS = new ModelProperty<>();
    public static final ModelProperty<Integer> ENDPOINTS = new ModelProperty<>();
    /** Per line and side channel data, laid out {@code ordinal * 6 + side}; see {@link #channelIndex}. */
    public static final ModelProperty<int[]> CHANNELS = new ModelProperty<>();

    /** The duct's {@linkplain DuctPose pose}. */
    public static final ModelProperty<Integer> POSE = new ModelProperty<>();

    /** The side mask from {@link DuctPose#faces}. */
    public static final ModelProperty<Integer> FACES = new ModelProperty<>();

    /** The data line's skin. */
    public static final ModelProperty<String> DATA_SKIN = new ModelProperty<>();

    private DuctModelData() {}

    /** One side's bit in an arm mask. */
    public static int bit(Direction side) {
        return 1 << side.ordinal();
    }

    /** The channel index for one line's arm on one side. */
    public static int channelIndex(Line line, Direction side) {
        // Six slots per line, e.g. line ordinal 2 on side 3 gives 15; the array needs lines × 6
        // entries. This matches DuctParts.ringTint minus RING_TINT_BASE.
        return line.ordinal() * 6 + side.ordinal();
    }
}
