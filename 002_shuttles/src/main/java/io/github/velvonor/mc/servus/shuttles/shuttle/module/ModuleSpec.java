package io.github.velvonor.mc.servus.shuttles.shuttle.module;

/**
 * Spec of a shuttle tool: its id, whether it restricts the shuttle to field work, and
 * whether it is wide.
 */
public record ModuleSpec(String id, boolean fieldOnly, boolean wide) {

    /**
     * These ids are matched against spec ids in profiles and end tooltip lang keys.
     */
    public static final String HARVESTER = "harvester";

    public static final String SPREADER = "spreader";

    public static final String TANKER = "tanker";
}
