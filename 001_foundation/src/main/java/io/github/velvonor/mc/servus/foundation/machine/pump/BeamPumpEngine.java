package io.github.velvonor.mc.servus.foundation.machine.pump;

/**
 * A beam pump's engine: supplies the {@link StrokeClock} the beam and rod are animated from.
 */
public interface BeamPumpEngine {

    /**
     * The beam and rod both read this one clock, so they stay in step.
     */
    StrokeClock strokeClock();
}
