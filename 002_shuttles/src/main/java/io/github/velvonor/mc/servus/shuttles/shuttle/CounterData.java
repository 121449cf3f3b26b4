package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The shuttle and job counters as one saved data each, stored with the overworld so they
 * keep counting where they stopped.
 */
public final class CounterData extends SavedData {
	public enum Kind {
		SHUTTLE_NUMBERS("shuttle_numbers"), JOB_IDS("job_ids");

		/**
		 * Part of the save file name, so renaming a kind starts its counter over at zero.
		 */
		private final String name;

		Kind(String name) {
			this.name = name;
		}
	}

	private static final Map<Kind, SavedDataType<CounterData>> TYPES = new EnumMap<>(Kind.class);

	static {
		// Each kind gets its own saved file, e.g. "servus_shuttles_job_ids".
		for (Kind kind : Kind.values())
			TYPES.put(kind, ValueIo.tagSavedData("servus_shuttles_" + kind.name, CounterData::new,
					(tag, registries) -> new CounterData(tag.getIntOr("Last", 0)),
					(data, tag, registries) -> data.save(tag)));
	}

	private final ShuttleCounter counter;

	private CounterData() {
		this(0);
	}

	private CounterData(int last) {
		this.counter = new ShuttleCounter(last);
	}

	public static CounterData get(MinecraftServer server, Kind kind) {
		// Always the overworld's storage, so every dimension shares one sequence.
		return server.overworld().getDataStorage().computeIfAbsent(TYPES.get(kind));
	}

	/** Hands out the next number and marks the data for saving. */
	public int take() {
		// Marked dirty before taking, so the advanced number gets written out.
		setDirty();
		return counter.take();
	}

	/** The last number handed out. */
	public int last() {
		return counter.last();
	}

	private CompoundTag save(CompoundTag tag) {
		tag.putInt("Last", counter.last());
		return tag;
	}
}
