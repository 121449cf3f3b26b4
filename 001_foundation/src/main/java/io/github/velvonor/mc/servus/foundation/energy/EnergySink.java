package io.github.velvonor.mc.servus.foundation.energy;

/** Target of an energy transfer. */
@FunctionalInterface
public interface EnergySink {

    /**
     * Receive up to {@code amount}.
     *
     * @return energy accepted (actual or possible, per {@code simulate})
     */
    int receive(int amount, boolean simulate);
}
