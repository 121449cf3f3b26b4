package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import java.util.Set;

/**
 * What a station job demands of a shuttle: the modules it must carry, and whether it is
 * field work. Field jobs (harvester, spreader, tanker) need their module; warehouse moves
 * need none. A field-only shuttle takes field jobs only.
 */
public record JobNeeds(Set<String> modules, boolean field) {

    public JobNeeds {
        // Copied so the shared constants cannot change through a caller's set; a null set or
        // element throws.
        modules = Set.copyOf(modules);
    }

    /** Container moves and anything else a plain shuttle can do. */
    public static final JobNeeds WAREHOUSE = new JobNeeds(Set.of(), false);

    public static final JobNeeds HARVESTER = new JobNeeds(Set.of(ModuleSpec.HARVESTER), true);

    public static final JobNeeds SPREADER = new JobNeeds(Set.of(ModuleSpec.SPREADER), true);

    public static final JobNeeds TANKER = new JobNeeds(Set.of(ModuleSpec.TANKER), true);

    public boolean fits(ShuttleProfile profile) {
        // Every required module must be present, and non-field jobs also reject field-only
        // profiles.
        return profile.modules().containsAll(modules) && (field || !profile.fieldOnly());
    }
}
