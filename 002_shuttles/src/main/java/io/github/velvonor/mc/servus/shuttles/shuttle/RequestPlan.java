package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * How much of a request becomes shuttle jobs, a pure projection over a stock snapshot:
 * cheapest stock first, split into stacks. Stock that can't be served now (unreachable,
 * or no shuttle) marks the plan as needing a shuttle when part of the request stays
 * unplanned.
 */
public final class RequestPlan {
    private RequestPlan() {
    }

    /** What one storage offers the request: how many, how reachable, how far. */
    public record Stock<S>(S source, int count, boolean reachable, double cost) {
        public Stock(S source, int count, boolean reachable) {
            this(source, count, reachable, 0);
        }
    }

    public record Job<S>(S source, int count) {
    }

    public record Plan<S>(List<Job<S>> jobs, int unservable, boolean needsShuttle) {
        /** The total count over all jobs. */
        public int planned() {
            int planned = 0;
            for (Job<S> job : jobs) {
                planned += job.count();
            }
            return planned;
        }
    }

    public static <S> Plan<S> plan(int amount, int stackLimit, boolean shuttleOnDuty, List<Stock<S>> stock) {
        List<Stock<S>> route = new ArrayList<>(stock);
        // The sort is stable, so stock with equal cost keeps its given order.
        route.sort(Comparator.comparingDouble(Stock::cost));
        List<Job<S>> jobs = new ArrayList<>();
        // A negative amount plans nothing.
        int remaining = Math.max(0, amount);
        boolean needsShuttle = false;
        for (Stock<S> free : route) {
            if (remaining <= 0) {
                break;
            }
            if (!free.reachable() || !shuttleOnDuty) {
                // Empty stock does not count toward needing a shuttle.
                needsShuttle |= free.count() > 0;
                continue;
            }
            int left = Math.min(free.count(), remaining);
            while (left > 0) {
                // A limit below 1 acts as 1 so the loop always ends. For example, 130 with a limit
                // of 64 gives 64, 64 and 2.
                int stack = Math.min(left, Math.max(1, stackLimit));
                jobs.add(new Job<>(free.source(), stack));
                left -= stack;
                remaining -= stack;
            }
        }
        // Whatever is still left is unservable; needsShuttle holds only when such a remainder
        // exists.
        return new Plan<>(List.copyOf(jobs), remaining, needsShuttle && remaining > 0);
    }
}
