package io.github.velvonor.mc.servus.foundation.drive;

/**
 * What a motor turns per tick: base {@code work} and {@code energy} scaled by the upgrades.
 *
 * <p>Work is floored at one, energy at zero.
 */
public record MotorRate(int workPerTick, int energyPerTick) {

    /**
     * @param multiplier the factor applied to both base work and base energy; negative values count as zero.
     */
    public static MotorRate of(final int workPerTick, final int energyPerTick, final double multiplier) {
        // A NaN multiplier rounds to 0, giving work 1 and energy 0. Work 5, energy 20 at 1.5 gives
        // 8 (7.5 rounds up) and 30.
        final double m = Math.max(0, multiplier);
        return new MotorRate(
                Math.max(1, (int) Math.round(workPerTick * m)),
                Math.max(0, (int) Math.round(energyPerTick * m))
        );
    }
}
