/*
 * Holds the single mod id used by registers, annotations and subscribers.
 */
package io.github.velvonor.mc.servus.foundation;

/** The mod's identifier. */
public final class ServusFoundationIds {
    public static final String MOD_ID = "servus_foundation";

    private ServusFoundationIds() {}
}
