package io.github.velvonor.mc.servus.shuttles.field;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tally of one field: which plots are planted, ripe, tillable or plantable, and the ripe share.
 * Pure on purpose — the head feeds it scanned plot states.
 */
public final class FieldRipeness<T> {
    private final Set<T> planted = new HashSet<>();
    private final Set<T> ripe = new HashSet<>();
    private final Set<T> tillable = new HashSet<>();
    private final Set<T> plantable = new HashSet<>();
    private final Map<T, PlotState> states = new HashMap<>();

    /** Records one plot from its planted and ripe flags. */
    public void update(T plot, boolean isPlanted, boolean isRipe) {
        update(plot, PlotState.of(isPlanted, isRipe));
    }

    /** Records a plot's state; blocked plots are forgotten. */
    public void update(T plot, PlotState state) {
        // Growing and ripe both count as planted, so ripe stays a subset of planted as long as
        // every change goes through update.
        boolean isPlanted = state == PlotState.GROWING || state == PlotState.RIPE;
        set(planted, plot, isPlanted);
        set(ripe, plot, state == PlotState.RIPE);
        set(tillable, plot, state == PlotState.TILLABLE);
        set(plantable, plot, state == PlotState.PLANTABLE);
        // state() reads missing plots as BLOCKED, so forgotten and never-seen plots look the same.
        if (state == PlotState.BLOCKED) {
            states.remove(plot);
        } else {
            states.put(plot, state);
        }
    }

    private static <T> void set(Set<T> set, T plot, boolean member) {
        if (member) {
            set.add(plot);
        } else {
            set.remove(plot);
        }
    }

    public void clear() {
        planted.clear();
        ripe.clear();
        tillable.clear();
        plantable.clear();
        states.clear();
    }

    public PlotState state(T plot) {
        return states.getOrDefault(plot, PlotState.BLOCKED);
    }

    public int planted() {
        return planted.size();
    }

    public int ripe() {
        return ripe.size();
    }

    public boolean isRipe(T plot) {
        return ripe.contains(plot);
    }

    /**
     * A read-only view of the ripe plots; it agrees with {@link #isRipe}.
     */
    public Set<T> ripePlots() {
        // A live view, so it reflects later updates and clear().
        return Collections.unmodifiableSet(ripe);
    }

    /**
     * The planted-but-not-yet-ripe plots.
     */
    public Set<T> growing() {
        // A fresh set on every call, so changing it leaves the tally alone.
        Set<T> growing = new java.util.HashSet<>(planted);
        growing.removeAll(ripe);
        return growing;
    }

    /** The number of tillable plots. */
    public int tillable() {
        return tillable.size();
    }

    /**
     * The number of plantable plots.
     */
    public int plantable() {
        return plantable.size();
    }

    /**
     * Ripe share of the planted plots, 0.0–1.0 — the same quantity {@link #due} compares a threshold
     * against.
     */
    public double share() {
        // Example: 3 ripe of 4 planted gives 0.75.
        return planted.isEmpty() ? 0.0 : (double) ripe.size() / planted.size();
    }

    /**
     * Whether enough of this field is ripe. An empty field is never due.
     */
    public boolean due(double threshold) {
        // The comparison is inclusive: a share of 0.6 is due at a threshold of 0.6.
        return !planted.isEmpty() && share() >= threshold;
    }
}
