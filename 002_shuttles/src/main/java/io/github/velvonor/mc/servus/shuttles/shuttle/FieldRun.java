/*
 * Keeps the working state of one field crew: its head position, slot-limited cargo, a cached map
 * from rails to the plots they work, and its work lists. The reach method converts rails and plots
 * to field positions, lets PlotReach assign them, and converts the result back to block positions.
 * The cargo, store and display helpers read the cargo and the store list together.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.field.FieldCargo;
import io.github.velvonor.mc.servus.shuttles.field.FieldPos;
import io.github.velvonor.mc.servus.shuttles.field.FieldPositions;
import io.github.velvonor.mc.servus.shuttles.field.PlotReach;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * State shared by the field crews: where it stands, what it carries, and which plots every
 * rail reaches.
 */
abstract class FieldRun {
	final BlockPos head;
	final FieldCargo<ItemKey> cargo;
	private Map<BlockPos, List<BlockPos>> reach = Map.of();
	private Set<BlockPos> reachRails;
	/**
	 * Starts at -1 so any non-negative range differs from it on the first call.
	 */
	private int reachRadius = -1;

	final Set<BlockPos> visited = new HashSet<>();
	final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
	int countdown;
	final List<ItemStack> store = new ArrayList<>();
	final List<BlockPos> stops = new ArrayList<>();
	final Set<BlockPos> locked = new LinkedHashSet<>();

	FieldRun(BlockPos head, int slots) {
		this.head = head;
		this.cargo = new FieldCargo<>(slots);
	}

	/**
	 * Which rails front which plots. Cached and only rebuilt when a different rail set is
	 * passed or the radius changes.
	 */
	Map<BlockPos, List<BlockPos>> reach(Set<BlockPos> rails, Set<BlockPos> plots, int range) {
		// Rails are compared by identity, so an equal but new set forces a rebuild. The plots
		// argument is not part of the check: new plots with the same rail set object and range get
		// the earlier map.
		if (rails != reachRails || range != reachRadius) {
			Map<BlockPos, List<BlockPos>> built = new HashMap<>();
			for (var entry : PlotReach
					.assign(FieldPositions.of(rails), FieldPositions.of(plots), range).entrySet()) {
				List<BlockPos> worked = new ArrayList<>(entry.getValue().size());
				for (FieldPos plot : entry.getValue())
					worked.add(FieldPositions.toBlockPos(plot));
				built.put(FieldPositions.toBlockPos(entry.getKey()), worked);
			}
			// The cache fields change only after the whole map is built, so a throwing assign
			// leaves the old cache in place.
			reach = built;
			reachRails = rails;
			reachRadius = range;
		}
		return reach;
	}

	int cargoCount() {
		int count = 0;
		for (FieldCargo.Entry<ItemKey> entry : cargo.entries())
			count += entry.count();
		return count;
	}

	List<ItemStack> everything() {
		List<ItemStack> all = new ArrayList<>();
		for (FieldCargo.Entry<ItemKey> entry : cargo.entries())
			all.add(entry.key().stack(entry.count()));
		// Empty store stacks are skipped, and the rest are copied so callers cannot change the
		// stored stacks.
		for (ItemStack stack : store)
			if (!stack.isEmpty())
				all.add(stack.copy());
		return all;
	}

	/** The stack to display: the first stored stack, else the first cargo entry. */
	ItemStack shown() {
		for (ItemStack stack : store)
			if (!stack.isEmpty())
				return stack.copy();
		List<FieldCargo.Entry<ItemKey>> entries = cargo.entries();
		// For example, with an empty store and cargo entries (wheat, 12) then (seeds, 3), this
		// returns a stack of 12 wheat.
		return entries.isEmpty() ? ItemStack.EMPTY
				: entries.get(0).key().stack(entries.get(0).count());
	}
}
