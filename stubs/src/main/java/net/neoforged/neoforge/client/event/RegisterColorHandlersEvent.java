// Stand-in for NeoForge's RegisterColorHandlersEvent: only what Servus calls.
// Records each registration.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
  public static class BlockTintSources extends RegisterColorHandlersEvent {
    private final Map<Block, List<BlockTintSource>> sources = new LinkedHashMap<>();

    public void register(List<BlockTintSource> tintSources, Block... blocks) {
      // Kept here unread; NeoForge hands them to the game's block colors.
      for (Block block : blocks) sources.put(block, List.copyOf(tintSources));
    }
  }
}
