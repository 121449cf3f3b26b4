package io.github.velvonor.mc.servus.shuttles.lock;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

/**
 * A reservation on an item slot, held by a job: IN claims room for items to come,
 * OUT claims items to be taken.
 */
public record SlotLock(SlotLock.Kind kind, ItemKey key, int amount, int jobId) {

    /**
     * Kinds are saved by name, so renaming a constant drops saved locks of that kind on load.
     */
    public enum Kind { IN, OUT }
}
