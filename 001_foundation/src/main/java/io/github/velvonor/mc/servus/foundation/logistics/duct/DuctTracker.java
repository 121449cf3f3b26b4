package io.github.velvonor.mc.servus.foundation.logistics.duct;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.Level;

/** Every registered {@link UtilityDuctBlockEntity}, in registration order. */
public final class DuctTracker {

    /**
     * A linked set keeps registration order and holds each duct once, however often it is added.
     */
    private static final Set<UtilityDuctBlockEntity> DUCTS = new LinkedHashSet<>();

    private DuctTracker() {
    }

    static void add(UtilityDuctBlockEntity duct) {
        DUCTS.add(duct);
    }

    static void remove(UtilityDuctBlockEntity duct) {
        DUCTS.remove(duct);
    }

    public static Set<UtilityDuctBlockEntity> ducts() {
        // The returned view is not a copy; it follows later adds and removals.
        return Collections.unmodifiableSet(DUCTS);
    }

    /**
     * Live duct entities in {@code level}. Drops every tracked duct that is removed, belongs to
     * another level or is no longer the block entity at its position, and returns the pruned set.
     */
    public static Set<UtilityDuctBlockEntity> live(Level level) {
        // This prunes the shared set itself. Calling it for one level also drops every duct in
        // other levels from tracking.
        DUCTS.removeIf(duct -> duct.isRemoved()
                || duct.getLevel() != level
                || level.getBlockEntity(duct.getBlockPos()) != duct);

        return Collections.unmodifiableSet(DUCTS);
    }
}
