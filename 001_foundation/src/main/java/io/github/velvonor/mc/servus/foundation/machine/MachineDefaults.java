/*
 * Keeps a process-wide table of default machine descriptions keyed by id. Entries are added
 * through register and read through all, info and stats. A duplicate id is rejected, and an
 * unknown id throws instead of returning null.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MachineDefaults {
    public record MachineInfo(
            String id,
            String kind,
            List<String> recipeTypes,
            MachineStats stats) { }

    /**
     * LinkedHashMap keeps registration order for all(). Only register is synchronized; reads take
     * no lock.
     */
    private static final Map<String, MachineInfo> MACHINES = new LinkedHashMap<>();

    private MachineDefaults() { }

    public static synchronized void register(
            String id,
            String kind,
            List<String> recipeTypes,
            MachineStats stats) {
        if (MACHINES.containsKey(id)) {
            throw new IllegalStateException("Machine defaults already registered for " + id);
        }
        // List.copyOf stores an immutable snapshot and throws on a null list or null elements.
        MACHINES.put(id, new MachineInfo(id, kind, List.copyOf(recipeTypes), stats));
    }

    /**
     * A read-only view, not a copy, so later registrations show through it.
     */
    public static Map<String, MachineInfo> all() {
        return Collections.unmodifiableMap(MACHINES);
    }

    public static MachineInfo info(String id) {
        MachineInfo info = MACHINES.get(id);
        if (info == null) {
            throw new NoSuchElementException("No machine defaults for " + id);
        }
        return info;
    }

    public static MachineStats stats(String id) {
        return info(id).stats();
    }
}
