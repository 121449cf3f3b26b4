package io.github.velvonor.mc.servus.foundation.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RestartGateTest {
    @Test
    void stalledMachineWaitsUntilSupplyFallsBelowTheRestartLevel() {
        RestartGate gate = new RestartGate();
        assertTrue(gate.allows(false, 900, 1000, 0.5));
        assertFalse(gate.allows(true, 1000, 1000, 0.5));
        assertFalse(gate.allows(false, 500, 1000, 0.5));
        assertTrue(gate.allows(false, 499, 1000, 0.5));
        assertTrue(gate.allows(false, 900, 1000, 0.5));
    }

    @Test
    void restartLevelRoundsUp() {
        assertEquals(3, RestartGate.level(10, 0.25));
    }
}
