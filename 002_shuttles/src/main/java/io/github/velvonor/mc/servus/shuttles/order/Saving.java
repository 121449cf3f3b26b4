/*
 * Converts item keys, stack lists, per-item counts and enum names to and from NBT for the order
 * classes. Keys are stored as a one-item stack and read back by parsing that stack, so an entry
 * that parses to an empty stack is dropped instead of failing the load. Empty stacks are skipped
 * in both directions, and count lists are written in map order.
 */
package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Shared NBT helpers for item keys, stacks, counts and enum states. */
public final class Saving {
	private Saving() {
	}

	/** An item and nothing but the item — the network's key is by kind, not stack. */
	public static CompoundTag key(ItemKey key, HolderLookup.Provider registries) {
		// The count is fixed at 1 so the tag records the item kind only; readers take amounts from
		// their own fields.
		return ValueIo.saveStack(registries, key.stack(1));
	}

	public static Optional<ItemKey> key(CompoundTag tag, HolderLookup.Provider registries) {
		ItemStack stack = ValueIo.parseStack(registries, tag);
		// An empty parse yields no key, and every reader here skips such an entry.
		return stack.isEmpty() ? Optional.empty() : Optional.of(ItemKey.of(stack));
	}

	static ListTag stacks(List<ItemStack> stacks, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (ItemStack stack : stacks) {
			if (!stack.isEmpty()) {
				list.add(ValueIo.saveStack(registries, stack));
			}
		}
		return list;
	}

	static List<ItemStack> stacks(ListTag list, HolderLookup.Provider registries) {
		List<ItemStack> stacks = new ArrayList<>();
		for (Tag raw : list) {
			// Each element is cast to CompoundTag, matching what the writer above produces.
			ItemStack stack = ValueIo.parseStack(registries, (CompoundTag) raw);
			if (!stack.isEmpty()) {
				stacks.add(stack);
			}
		}
		return stacks;
	}

	static net.minecraft.nbt.ListTag counts(Map<ItemKey, Integer> counts,
			HolderLookup.Provider registries) {
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		counts.forEach((key, count) -> {
			CompoundTag entry = new CompoundTag();
			entry.put("Item", key(key, registries));
			entry.putInt("Count", count);
			list.add(entry);
		});
		return list;
	}

	static Map<ItemKey, Integer> counts(net.minecraft.nbt.ListTag list,
			HolderLookup.Provider registries) {
		Map<ItemKey, Integer> counts = new LinkedHashMap<>();
		for (Tag raw : list) {
			CompoundTag entry = (CompoundTag) raw;
			// Entries that parse to the same key are summed, so entries of 3 and 4 for one item
			// load as 7; a missing Count adds 0.
			key(entry.getCompoundOrEmpty("Item"), registries).ifPresent(key -> counts.merge(key,
					entry.getIntOr("Count", 0), Integer::sum));
		}
		return counts;
	}

	/** Returns {@code fallback} when the name is not a constant of {@code type}. */
	static <E extends Enum<E>> E state(Class<E> type, String name, E fallback) {
		try {
			// An unknown or empty name makes valueOf throw, which becomes the fallback so the rest
			// of the load goes on.
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
