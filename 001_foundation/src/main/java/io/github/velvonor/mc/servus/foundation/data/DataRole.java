package io.github.velvonor.mc.servus.foundation.data;

/** What a machine found under a cable offers — roles are orthogonal and may overlap. */
public enum DataRole {
    /** {@link ServusFoundationCapabilities#PRODUCTION}: it accepts packets and makes things. */
    PRODUCER,
    /** Stock on it (sink and/or provider). */
    STOCK,
    /** {@link ServusFoundationCapabilities#DATA_LINK}: a forwarder to another network. */
    LINK,
    /** Holder that needs upkeep. */
    UPKEEP
}
