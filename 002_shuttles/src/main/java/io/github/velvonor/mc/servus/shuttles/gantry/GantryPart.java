/*
 * Names the five pieces of a gantry for block states and maps each one to GantryLayout.Part by its
 * constant name. That mapping works both ways.
 */
package io.github.velvonor.mc.servus.shuttles.gantry;

import net.minecraft.util.StringRepresentable;

public enum GantryPart implements StringRepresentable {
    LEFT_LOW("left_low"),
    LEFT_HIGH("left_high"),
    RIGHT_LOW("right_low"),
    RIGHT_HIGH("right_high"),
    BEAM("beam");

    private final String name;

    GantryPart(String name) {
        this.name = name;
    }

    public GantryLayout.Part layout() {
        // The mapping relies on both enums having identical constant names. If a name is missing,
        // valueOf throws IllegalArgumentException.
        return GantryLayout.Part.valueOf(name());
    }

    public static GantryPart of(GantryLayout.Part part) {
        return valueOf(part.name());
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
