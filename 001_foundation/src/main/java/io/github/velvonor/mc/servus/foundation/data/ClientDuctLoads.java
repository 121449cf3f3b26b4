package io.github.velvonor.mc.servus.foundation.data;

import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * The client's duct loads from the last {@link DuctLoadPayload}, keyed by packed block position.
 */
public final class ClientDuctLoads {

	/**
	 * The map is replaced whole on each update and read without locking, so it is volatile and
	 * immutable.
	 */
	private static volatile Map<Long, Integer> levels = Map.of();

	private ClientDuctLoads() {}

	public static void update(DuctLoadPayload payload) {
		// A new payload replaces every level, so cables absent from it read 0 afterwards.
		levels = Map.copyOf(payload.levels());
	}

	/** The load of a cable block, {@code 0} when the server sent none. */
	public static int level(BlockPos pos) {
		return levels.getOrDefault(pos.asLong(), 0);
	}
}
