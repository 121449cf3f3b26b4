package io.github.velvonor.mc.servus.foundation.production;

/**
 * A budget of transfer capacity, tracked separately for items going in
 * ({@link Flow#IN}) and items going out ({@link Flow#OUT}).
 */
public interface TransferGate {

    /** Items the gate still authorizes this way; 0 authorizes nothing. */
    int allowance(Flow flow);

    /** Records that {@code count} items were moved this way. */
    void consume(Flow flow, int count);

    /**
     * Each flow has its own budget: consuming IN leaves OUT's allowance untouched.
     */
    enum Flow { IN, OUT }
}
