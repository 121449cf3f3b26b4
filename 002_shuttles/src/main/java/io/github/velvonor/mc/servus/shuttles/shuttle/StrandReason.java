package io.github.velvonor.mc.servus.shuttles.shuttle;

/** Why something is stranded. */
public enum StrandReason {
    /** There is no room. */
    NO_ROOM,
    /** There is no way. */
    NO_WAY
}
