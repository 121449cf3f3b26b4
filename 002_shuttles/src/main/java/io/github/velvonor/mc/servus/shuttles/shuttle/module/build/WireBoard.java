package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The wiring step: pick a wire end, connect its double on the right. The right side is
 *  shuffled against the left, and never left in the same order when there is more than
 *  one wire. */
public final class WireBoard {
    private static final int COLOURS = 8;

    private final List<Integer> left;
    private final List<Integer> right;
    private final int[] wired; // per left wire: the right slot it runs to, -1 free
    private int selected = -1;

    public WireBoard(long seed, int count) {
        Random random = new Random(seed);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < COLOURS; i++) colours.add(i);
        // Shuffling all eight colours and taking the first n gives n distinct colours, so each
        // left end has exactly one matching right slot.
        Collections.shuffle(colours, random);
        // The wire count is clamped to 1..8.
        int n = Math.max(1, Math.min(COLOURS, count));
        this.left = List.copyOf(colours.subList(0, n));

        List<Integer> shuffled = new ArrayList<>(left);
        Collections.shuffle(shuffled, random);
        // With distinct colours, rotating by one moves every wire, so the right side can never
        // match the left order.
        if (n > 1 && shuffled.equals(left)) Collections.rotate(shuffled, 1);
        this.right = List.copyOf(shuffled);

        this.wired = new int[n];
        Arrays.fill(wired, -1);
    }

    public List<Integer> left() { return left; }

    public List<Integer> right() { return right; }

    public int selected() { return selected; }

    /** The right slot this wire end runs to, -1 while it is open. */
    public int wiredTo(int leftIndex) {
        // Out-of-range indexes read as open instead of throwing.
        return leftIndex < 0 || leftIndex >= wired.length ? -1 : wired[leftIndex];
    }

    /** Open ends only: picking a finished end is refused. */
    public boolean select(int leftIndex) {
        if (leftIndex < 0 || leftIndex >= left.size() || wired[leftIndex] >= 0) return false;
        selected = leftIndex;
        return true;
    }

    public boolean connect(int rightIndex) {
        if (selected < 0 || rightIndex < 0 || rightIndex >= right.size()) return false;
        if (!right.get(rightIndex).equals(left.get(selected))) return false;
        // A right slot already wired to another end is refused.
        for (int target : wired) if (target == rightIndex) return false;
        wired[selected] = rightIndex;
        // The selection clears only on success; a refused connect keeps it.
        selected = -1;
        return true;
    }

    public boolean done() {
        for (int target : wired) if (target < 0) return false;
        return true;
    }
}
