// Stand-in for NeoForge's RegisterRenderPipelinesEvent: only what Servus calls.
// Records each pipeline.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
  private final List<RenderPipeline> pipelines = new ArrayList<>();

  public void registerPipeline(RenderPipeline pipeline) {
    pipelines.add(pipeline);
  }
}
