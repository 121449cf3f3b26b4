package io.github.velvonor.mc.servus.shuttles.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 Decides where finished output goes: handed to consumers that are taking it now, parked in
 the buffer, held for busy consumers, or sent to storage.
 */
public final class Handoff {
    private Handoff() {
    }

    /** One consumer, as the split sees it: what it is still owed, whether it is taking
     deliveries right now, and whether it runs on the same producer. */
    public record Dependant(int owed, boolean delivering, boolean sameProducer) {
    }

    /**
     Where every movable unit goes.

     <p>{@code handed} holds the amount given to each dependant, in the order they were
     passed, and {@code handedTotal} their sum. {@code toStorage} is what is left after
     handing, buffering and holding; {@code overflow} is the part of it that is still
     wanted.</p>*/
    public record Split(
        List<Integer> handed,
        int buffered, int hold, int toStorage,
        int overflow
    ) {
        public int handedTotal() {
            int sum = 0;
            for (int count : handed) sum += count;
            return sum;
        }
    }

    /**
     Splits one result: delivering dependants first in list order, then the buffer for what
     the others still want, then a hold for busy dependants on other producers, storage
     otherwise.
     * @param movable     the units available to split
     * @param dependants  the consumers, in the order they are served
     * @param bufferRoom  free buffer capacity in whole units
     * @param bufferHeld  units already buffered; they count against what is still wanted
     * @param heldFor     how long output has been held so far
     * @param waitLimit   holding only happens while {@code heldFor} is below this
     */
    public static Split split(
        int movable,
        List<Dependant> dependants,
        int bufferRoom,
        int bufferHeld,
        long heldFor,
        long waitLimit
    ) {
        // One entry per dependant, zeros included, so handed lines up index for index with
        // dependants.
        List<Integer> handed = new ArrayList<>(dependants.size());

        // A negative amount counts as nothing, so every amount in the result is zero or more.
        int remaining = Math.max(0, movable);
        // Owed but not handed now: `busyOther` to dependants on other producers that are not
        // delivering, `busyLoop` to dependants on the same producer.
        int busyOther = 0;
        int busyLoop = 0;
        for (Dependant dependant : dependants) {
            int give = 0;
            if (dependant.owed() > 0) {
                // Same-producer dependants are never handed to, even when delivering; what they
                // owe only counts toward the buffer and overflow.
                if (dependant.sameProducer()) {
                    busyLoop += dependant.owed();
                } else if (dependant.delivering()) {
                    // Earlier dependants are served in full first, so later ones get zero once
                    // remaining runs out.
                    give = Math.min(remaining, dependant.owed());
                } else {
                    busyOther += dependant.owed();
                }
            }
            handed.add(give);
            remaining -= give;
        }

        // Example: busyOther 5, busyLoop 3, bufferHeld 1 gives wanting 7; with 6 left and
        // bufferRoom 2, 2 are buffered.
        int wanting = Math.max(0, busyOther + busyLoop - Math.max(0, bufferHeld));
        int buffered = Math.min(remaining, Math.min(wanting, Math.max(0, bufferRoom)));
        remaining -= buffered;

        // What busy dependants on other producers still want beyond the buffer is held for
        // them until the wait limit passes.
        int ownBusy = Math.max(0, Math.min(busyOther, wanting - buffered));
        int hold = 0;
        // A negative heldFor counts as zero; a waitLimit of zero or less means nothing is ever
        // held.
        if (remaining > 0 && ownBusy > 0 && Math.max(0L, heldFor) < waitLimit) {
            hold = Math.min(remaining, ownBusy);
        }

        // Everything else goes to storage; the part of it that is still wanted is overflow.
        int toStorage = remaining - hold;
        // Continuing the example, with 4 left and the limit passed: hold 0, toStorage 4, overflow
        // min(4, 7 - 2 - 0) = 4.
        int overflow = Math.min(toStorage, Math.max(0, wanting - buffered - hold));
        return new Split(Collections.unmodifiableList(handed), buffered, hold, toStorage, overflow);
    }
}
