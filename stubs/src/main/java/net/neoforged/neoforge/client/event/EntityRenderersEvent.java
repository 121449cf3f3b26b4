// Stand-in for NeoForge's EntityRenderersEvent: only what Servus calls.
// Records each registration.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * The real registration is passed straight on to vanilla's BlockEntityRenderers. This stub only
 * records it in its own map, which blockEntityRenderers() exposes.
 */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
  public static class RegisterRenderers extends EntityRenderersEvent {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers =
        new LinkedHashMap<>();

    public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
        BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
      blockEntityRenderers.put(type, provider);
    }

    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() {
      return blockEntityRenderers;
    }
  }
}
