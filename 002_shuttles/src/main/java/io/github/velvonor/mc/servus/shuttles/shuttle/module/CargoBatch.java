package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class CargoBatch {

    private CargoBatch() {}

    /**
     * Indices of up to {@code room} queued items that pass {@code sameWay}, taken from anywhere
     * in the queue, in ascending order.
     */
    public static <T> List<Integer> take(List<T> queue, Predicate<T> sameWay, int room) {
        List<Integer> taken = new ArrayList<>();
        // Non-matching items are skipped rather than ending the scan; it stops once room matches
        // are taken, so a room of zero or less gives an empty list.
        for (int i = 0; i < queue.size() && taken.size() < room; i++) {
            if (sameWay.test(queue.get(i))) {
                taken.add(i);
            }
        }
        return taken;
    }
}
