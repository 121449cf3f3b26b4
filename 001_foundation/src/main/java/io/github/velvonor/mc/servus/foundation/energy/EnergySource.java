package io.github.velvonor.mc.servus.foundation.energy;

/** Origin of an energy transfer. */
@FunctionalInterface
public interface EnergySource {

    /**
     * Extract up to {@code amount}.
     *
     * @return Energy extracted (actual or possible)
     */
    int extract(int amount, boolean simulate);
}
