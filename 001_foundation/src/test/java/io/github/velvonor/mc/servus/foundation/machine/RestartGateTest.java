/*
 * Checks that RestartGate.level rounds up: 10 times 0.25 is 2.5, which gives 3.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RestartGateTest {
    @Test
    void restartLevelRoundsUp() {
        assertEquals(3, RestartGate.level(10, 0.25));
    }
}
