package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * Block entities that carry pump logic.
 */
public interface PumpMachine {

    /**
     * Returns the pump logic owned by this block entity.
     */
    PumpLogic pump();
}
