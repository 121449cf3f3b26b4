package io.github.velvonor.mc.servus.shuttles.production;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * Orders machine rows: machines in a problem state come first, the rest keep
 * their order by position.
 */
public final class MachineOrder {

    /**
     * State strings must match the values the machine rows carry exactly. Any other string sorts
     * as healthy.
     */
    public static final Set<String> PROBLEMS = Set.of(
            "out_of_fuel", "blocked", "no_machine", "no_recipes");

    private MachineOrder() {}

    /** Whether the state is one of {@link #PROBLEMS}. */
    public static boolean problem(String state) {
        return PROBLEMS.contains(state);
    }

    public static <T> Comparator<T> comparator(Function<T, String> state, ToLongFunction<T> position) {
        // Problem rows get key 0 and the rest get 1, so problems come first. Ties are ordered by
        // position, ascending.
        Comparator<T> problemsFirst = Comparator.comparing(row -> problem(state.apply(row)) ? 0 : 1);
        return problemsFirst.thenComparingLong(position);
    }
}
