/*
 * Keeps, per level, item stacks that could not be delivered and drops them into the world later.
 * add() stores a copy of the stack with its candidate positions. Each tick(level) call drops every
 * entry at its first loaded position and removes it. Entries with no loaded position stay for a
 * later tick. Both add() and a tick that drops something mark the data dirty so the level save
 * picks up the change. of(level) returns the level's stored instance, creating it if absent.
 */
package io.github.velvonor.mc.servus.foundation.data.packet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Where an ended delivery falls back to. Persisted per level: an entry is
 * dropped onto the first listed spot that is loaded.
 */
public final class PacketStash extends SavedData {
	private record Entry(ItemStack stack, List<BlockPos> places) {
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i
				.group(
						ItemStack.CODEC.fieldOf("stack").forGetter(Entry::stack),
						BlockPos.CODEC.listOf().fieldOf("places").forGetter(Entry::places)
				).apply(i, Entry::new));
	}

	/**
	 * A save without the "entries" field loads as an empty stash. Loading goes through
	 * fromEntries, and saving writes a snapshot copy of the list.
	 */
	private static final Codec<PacketStash> CODEC = Entry.CODEC.listOf().optionalFieldOf("entries", List.of())
			.xmap(PacketStash::fromEntries, registry -> List.copyOf(registry.entries))
			.codec();
	private static final SavedDataType<PacketStash> TYPE = new SavedDataType<>(
			Identifier.withDefaultNamespace("servus_foundation_packet_stash"),
			PacketStash::new,
			CODEC
	);

	private final List<Entry> entries = new ArrayList<>();

	public static PacketStash of(final ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	private static PacketStash fromEntries(final List<Entry> saved) {
		final PacketStash stash = new PacketStash();
		for (final Entry entry : saved) {
			// Entries with an empty stack or no places are skipped on load: they would drop
			// nothing, or could never drop. The places are copied into a mutable list.
			if (!entry.stack().isEmpty() && !entry.places().isEmpty())
				stash.entries.add(new Entry(entry.stack(), new ArrayList<>(entry.places())));
		}
		return stash;
	}

	public void add(final ItemStack stack, final List<BlockPos> places) {
		if (stack.isEmpty() || places.isEmpty())
			return;
		// Copying the stack stops later changes by the caller from altering what is stored.
		this.entries.add(new Entry(stack.copy(), List.copyOf(places)));
		this.setDirty();
	}

	public boolean isEmpty() {
		return this.entries.isEmpty();
	}

	public int size() {
		return this.entries.size();
	}

	public void tick(final ServerLevel level) {
		boolean changed = false;
		for (final Iterator<Entry> it = this.entries.iterator(); it.hasNext(); ) {
			final Entry entry = it.next();
			for (final BlockPos place : entry.places()) {
				if (level.isLoaded(place)) {
					// Adding 0.5 centres the drop in the block. For example, place (10, 64, -3)
					// drops at (10.5, 64.5, -2.5).
					Containers.dropItemStack(level, place.getX() + 0.5, place.getY() + 0.5, place.getZ() + 0.5, entry.stack());
					// The iterator's remove is the only safe way to delete during this loop. The
					// break stops the entry from being dropped at a second loaded place.
					it.remove();
					changed = true;
					break;
				}
			}
		}
		// The data is only marked dirty when at least one entry was dropped.
		if (changed)
			this.setDirty();
	}
}
