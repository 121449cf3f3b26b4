/*
 * Holds at most one stock rule per item, in insertion order, and runs a single listener after each
 * change. Calling onChanged replaces any earlier listener rather than adding one. Only set and a
 * remove that finds a rule run it; load does not.
 */
package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Stock rules keyed by item, with a listener that runs on every change. */
public final class StockRules {
	private final Map<ItemKey, StockRule> rules = new LinkedHashMap<>();
	private Runnable listener = () -> {
	};

	public void onChanged(Runnable listener) {
		this.listener = listener;
	}

	public List<StockRule> all() {
		// The list is a snapshot, so later rule changes do not show in it, and callers cannot
		// modify it.
		return Collections.unmodifiableList(new ArrayList<>(rules.values()));
	}

	public StockRule get(ItemKey key) {
		return rules.get(key);
	}

	public void set(StockRule rule) {
		// A rule for a key already present replaces the old one and keeps its place in the order.
		rules.put(rule.key(), rule);
		listener.run();
	}

	public boolean remove(ItemKey key) {
		boolean removed = rules.remove(key) != null;
		if (removed) {
			listener.run();
		}
		return removed;
	}

	// --- saving ----------------------------------------------------------------------------

	public CompoundTag save(HolderLookup.Provider registries) {
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		for (StockRule rule : rules.values()) {
			CompoundTag tag = new CompoundTag();
			tag.put("Item", Saving.key(rule.key(), registries));
			tag.putInt("Min", rule.min());
			tag.putInt("Max", rule.max());
			list.add(tag);
		}
		CompoundTag root = new CompoundTag();
		root.put("Rules", list);
		return root;
	}

	public void load(CompoundTag root, HolderLookup.Provider registries) {
		// Clearing first makes load replace the rules rather than merge with them.
		rules.clear();
		for (Tag element : root.getListOrEmpty("Rules")) {
			CompoundTag tag = (CompoundTag) element;
			// Bounds pass through StockRule's clamping, so Min -5 with Max 0 loads as 0 and 0.
			Saving.key(tag.getCompoundOrEmpty("Item"), registries).ifPresent(key -> rules.put(key,
					new StockRule(key, tag.getIntOr("Min", 0), tag.getIntOr("Max", 0))));
		}
	}
}
