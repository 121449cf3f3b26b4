/*
 * Saves a `CpuBuffer<ItemKey>` as an NBT tag with two lists, landed piles under "Entries" and open
 * bookings under "Arrivals", and rebuilds it through the buffer's two restore methods. Capacity is
 * not stored; the caller passes it back in. `stacks` turns buffer piles into real item stacks.
 */
package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.Saving;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Turns a {@link CpuBuffer} into a tag and back. */
final class CpuBufferNbt {

    private CpuBufferNbt() {
    }

    static CompoundTag save(CpuBuffer<ItemKey> buffer, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag entries = new ListTag();
        // `entries()` skips piles with a count of zero, so a pile that exists only for a booking
        // is saved through its arrival alone.
        for (CpuBuffer.Entry<ItemKey> entry : buffer.entries()) {
            CompoundTag item = new CompoundTag();
            item.putLong("Order", entry.order());
            item.put("Item", Saving.key(entry.key(), registries));
            item.putInt("Count", entry.count());
            item.putInt("MaxStack", entry.maxStack());
            item.putBoolean("Leaving", entry.leaving());
            entries.add(item);
        }
        ListTag arrivals = new ListTag();
        for (CpuBuffer.Arrival<ItemKey> arrival : buffer.arrivals()) {
            CompoundTag item = new CompoundTag();
            item.putLong("Transfer", arrival.transfer());
            item.putLong("Order", arrival.order());
            item.put("Item", Saving.key(arrival.key(), registries));
            item.putInt("Expected", arrival.expected());
            item.putInt("Landed", arrival.landed());
            item.putInt("MaxStack", arrival.maxStack());
            arrivals.add(item);
        }
        tag.put("Entries", entries);
        tag.put("Arrivals", arrivals);
        return tag;
    }

    static CpuBuffer<ItemKey> load(CompoundTag tag, int capacity, HolderLookup.Provider registries) {
        // Entries are restored before arrivals. `restore(Arrival)` only creates a pile when none
        // exists, so a saved pile keeps its own max stack.
        CpuBuffer<ItemKey> loaded = new CpuBuffer<>(capacity);
        for (Tag raw : tag.getListOrEmpty("Entries")) {
            CompoundTag item = (CompoundTag) raw;
            // A key that `Saving.key` can not resolve yields an empty Optional, and that pile is
            // dropped. Missing fields fall back to order 0, max stack 64, and count 0, which
            // `restore` ignores.
            Saving.key(item.getCompoundOrEmpty("Item"), registries)
                    .ifPresent(key -> loaded.restore(new CpuBuffer.Entry<>(
                            item.getLongOr("Order", 0L), key,
                            item.getIntOr("Count", 0), item.getIntOr("MaxStack", 64),
                            item.getBooleanOr("Leaving", false))));
        }
        for (Tag raw : tag.getListOrEmpty("Arrivals")) {
            CompoundTag item = (CompoundTag) raw;
            // `restore(Arrival)` clamps the landed count into 0..expected, so a bad tag can not
            // report more landed than booked.
            Saving.key(item.getCompoundOrEmpty("Item"), registries)
                    .ifPresent(key -> loaded.restore(new CpuBuffer.Arrival<>(
                            item.getLongOr("Transfer", 0L), item.getLongOr("Order", 0L),
                            key, item.getIntOr("Expected", 0), item.getIntOr("Landed", 0),
                            item.getIntOr("MaxStack", 64))));
        }
        return loaded;
    }

    /** Splits the entries into item stacks of at most their max stack size. */
    static List<ItemStack> stacks(List<CpuBuffer.Entry<ItemKey>> entries) {
        List<ItemStack> list = new ArrayList<>();
        for (CpuBuffer.Entry<ItemKey> entry : entries) {
            int left = entry.count();
            while (left > 0) {
                // Example: count 100 with max stack 64 gives stacks of 64 and 36. `Math.max(1,
                // ...)` keeps a max stack of zero from looping forever.
                int count = Math.min(left, Math.max(1, entry.maxStack()));
                list.add(entry.key().stack(count));
                left -= count;
            }
        }
        return list;
    }
}
