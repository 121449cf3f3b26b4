package io.github.velvonor.mc.servus.foundation.network;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Ticks each dimension's networks after its level ticks, and drops them when the level unloads. */
@EventBusSubscriber(modid = "servus_foundation")
public final class NetworkEvents {

	private NetworkEvents() {
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Client levels hold no networks; existing() never creates a manager for an idle dimension.
		if (event.getLevel() instanceof ServerLevel level) {
			NetworkManager.existing(level).ifPresent(NetworkManager::tick);
		}
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			NetworkManager.unload(level);
		}
	}
}
