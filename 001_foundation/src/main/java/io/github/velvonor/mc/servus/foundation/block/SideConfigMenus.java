package io.github.velvonor.mc.servus.foundation.block;

import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideLayer;

/**
 * The {@code clickMenuButton} ids shared by the side-config menus and their
 * screens — one canonical contract instead of per-menu duplicates.
 */
public final class SideConfigMenus {
    /** First item-layer id; the offset is the {@link RelativeSide} ordinal. */
    public static final int BUTTON_FIRST = 1000;
    /** First fluid-layer id, right after the six item-layer ids. */
    public static final int FLUID_BUTTON_FIRST = 1006;

    private SideConfigMenus() {
    }

    public static RelativeSide sideOf(int buttonId) {
        // For example, id 1003 maps to ordinal 3. Ids outside 1000–1005, fluid ids included, yield
        // null.
        return side(buttonId - BUTTON_FIRST);
    }

    public static RelativeSide fluidSideOf(int buttonId) {
        // Fluid ids run from 1006 to 1011; any other id yields null.
        return side(buttonId - FLUID_BUTTON_FIRST);
    }

    public static int buttonOf(RelativeSide side) {
        return BUTTON_FIRST + side.ordinal();
    }

    /** The button for a face in the given layer (fluids sit 6 ids after items). */
    public static int buttonOf(SideLayer layer, RelativeSide side) {
        // FLUID_BUTTON_FIRST equals BUTTON_FIRST plus six, so the two ranges stay disjoint only
        // while RelativeSide has six values.
        return (layer == SideLayer.FLUIDS
                ? FLUID_BUTTON_FIRST : BUTTON_FIRST) + side.ordinal();
    }

    private static RelativeSide side(int offset) {
        // Returns null for an out-of-range id instead of throwing, so callers must check for null.
        return offset >= 0 && offset < RelativeSide.values().length ? RelativeSide.byOrdinal(offset) : null;
    }
}
