package io.github.velvonor.mc.servus.shuttles.pattern;

import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Pull API over the data network's linked {@link PatternStorageBlockEntity}s:
 * the flat pattern library and the free-slot search used to place a newly
 * encoded pattern. Storages are scanned in stable position order, slots
 * ascending; unloaded containers are skipped rather than force-loaded.
 */
public final class PatternLibrary {

    /** A stored pattern together with its physical slot. */
    public record Entry(BlockPos storage, int slot, EncodedPattern pattern) {}

    /** An empty slot a pattern can be added at. */
    public record Free(BlockPos storage, int slot) {}

    private PatternLibrary() {}

    /** All linked pattern storages on the data network, stable order. */
    public static List<PatternStorageBlockEntity> storages(ServerLevel level, DataNetwork network) {
        List<PatternStorageBlockEntity> storages = new ArrayList<>();
        for (DataMember member : network.dataMembers(DataRole.LINK)) {
            // isLoaded is tested first so looking up the block entity never loads a chunk.
            if (level.isLoaded(member.pos()) && level.getBlockEntity(member.pos()) instanceof PatternStorageBlockEntity storage) {
                storages.add(storage);
            }
        }
        // Sorting by packed position makes the order independent of network member order.
        // firstFree and entries rely on this stable order.
        storages.sort(Comparator.comparingLong(s -> s.getBlockPos().asLong()));
        return storages;
    }

    /** Every stored pattern, storage order then slot ascending. */
    public static List<Entry> entries(ServerLevel level, DataNetwork network) {
        List<Entry> entries = new ArrayList<>();
        for (PatternStorageBlockEntity storage : storages(level, network)) {
            for (int slot : storage.usedSlots()) {
                int at = slot;
                storage.pattern(slot).ifPresent(pattern -> entries.add(new Entry(storage.getBlockPos(), at, pattern)));
            }
        }
        return entries;
    }

    /** Total slot capacity across the linked storages. */
    public static int capacity(ServerLevel level, DataNetwork network) {
        int capacity = 0;
        for (PatternStorageBlockEntity storage : storages(level, network)) {
            capacity += storage.capacity();
        }
        return capacity;
    }

    /** The first free slot, if any. */
    public static Optional<Free> firstFree(ServerLevel level, DataNetwork network) {
        for (PatternStorageBlockEntity storage : storages(level, network)) {
            // A negative slot means this storage has no free slot.
            int slot = storage.firstFree();
            if (slot >= 0) {
                return Optional.of(new Free(storage.getBlockPos(), slot));
            }
        }
        return Optional.empty();
    }

    /** The occupied slot at a specific physical position, if a storage is linked. */
    public static Optional<Entry> find(ServerLevel level, DataNetwork network, BlockPos storage, int slot) {
        for (PatternStorageBlockEntity candidate : storages(level, network)) {
            if (candidate.getBlockPos().equals(storage)) {
                // Empty both when the storage is not linked or loaded and when the slot is
                // unoccupied.
                return candidate.pattern(slot).map(pattern -> new Entry(storage, slot, pattern));
            }
        }
        return Optional.empty();
    }

    /**
     * True if a stored pattern is the same work as {@code pattern} (same recipe
     * and template keys, {@link EncodedPattern#sameWork}), ignoring {@code except}
     * (the slot being edited, or null for an add).
     */
    public static boolean contains(ServerLevel level, DataNetwork network, EncodedPattern pattern, Free except) {
        // Rescans every stored pattern on each call, so the cost grows with the library size.
        for (Entry entry : entries(level, network)) {
            // A slot is skipped only if both storage position and slot index match. With a null
            // except, every entry counts.
            if (except != null && entry.storage().equals(except.storage()) && entry.slot() == except.slot()) {
                continue;
            }
            if (entry.pattern().sameWork(pattern.recipe(), pattern.keys())) {
                return true;
            }
        }
        return false;
    }
}
