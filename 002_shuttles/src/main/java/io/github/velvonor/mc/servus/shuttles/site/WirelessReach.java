package io.github.velvonor.mc.servus.shuttles.site;

/** The questions a site asks about its wireless upgrade. The cost rules
 *  themselves live on {@link WirelessCost}. */
public final class WirelessReach {

    private WirelessReach() {}

    /** True if the upgrade is fitted and {@code energy} covers the draw of
     *  {@code fePerItem} per item. */
    public static boolean capable(boolean upgrade, long energy, double fePerItem) {
        // The upgrade is tested first, so without it the energy check never runs.
        return upgrade && WirelessCost.powered(energy, fePerItem);
    }

    /** The minimum charge needed at this draw per item. */
    public static long needs(double fePerItem) {
        return WirelessCost.minimumCharge(fePerItem);
    }
}
