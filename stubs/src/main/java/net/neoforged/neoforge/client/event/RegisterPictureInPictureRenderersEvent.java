// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent: only what Servus calls.
// Records each factory.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
  private final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>>
      renderers = new LinkedHashMap<>();

  public <T> void register(Class<T> stateClass,
      Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<T>> factory) {
    // Kept here unread; NeoForge builds GUI renderers from these factories.
    renderers.put(stateClass, factory);
  }
}
