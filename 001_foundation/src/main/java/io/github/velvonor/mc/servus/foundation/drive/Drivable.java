package io.github.velvonor.mc.servus.foundation.drive;

/**
 * A machine that can be driven by a {@code DRIVE} provider such as a hand crank or an electric motor.
 *
 * <ul>
 *   <li>{@link #wantsWork} - whether the machine currently accepts work.</li>
 *   <li>{@link #addWork} - adds work toward the machine's goal.</li>
 *   <li>{@link #turn} - a drive turned the machine, whether or not it wants work.</li>
 * </ul>
 *
 * <p>Resolved against {@code ServusFoundationCapabilities.DRIVE}.
 */
public interface Drivable {

    /** Whether the machine currently accepts work. */
    boolean wantsWork();

    /** Adds {@code amount} of work toward the machine's goal. */
    void addWork(int amount);

    /** A drive turned the machine, whether or not it wants work. */
    default void turn() {
    }
}
