package io.github.velvonor.mc.servus.shuttles.field;

/**
 * Whether a farm shuttle has work on the field: a due harvest, or in plant mode on hydrated land something to till or,
 * with seeds buffered, something to plant.
 */
public final class FieldDue {

    private FieldDue() {
    }

    public static boolean due(boolean harvestDue, boolean plantMode, boolean hydrated,
            int tillable, int plantable, boolean seedBuffered) {
        // && binds tighter than ||, so seeds are needed only for planting, not for tilling, and a
        // due harvest counts in any mode.
        return harvestDue || plantMode && hydrated && (tillable > 0 || plantable > 0 && seedBuffered);
    }
}
