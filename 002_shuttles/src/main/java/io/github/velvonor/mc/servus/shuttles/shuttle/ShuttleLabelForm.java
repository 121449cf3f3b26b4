/*
 * Picks a label form from two flags: number selects a NUMBERED form, and plate adds the name.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

public enum ShuttleLabelForm {
    NUMBERED_NAMED,
    NUMBERED,
    NAMED,
    PLAIN;

    public static ShuttleLabelForm of(boolean plate, boolean number) {
        if (number) return plate ? NUMBERED_NAMED : NUMBERED;
        return plate ? NAMED : PLAIN;
    }
}
