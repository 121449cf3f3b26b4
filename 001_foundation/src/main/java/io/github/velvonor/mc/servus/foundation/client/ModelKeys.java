/*
 * Builds standalone model keys in the servus_foundation namespace, registers them for loading, and
 * submits their baked parts for rendering. A key's name is the full id string, and register parses
 * that name back into an Identifier. submit looks the part up in the model manager on every call
 * and draws nothing when it is absent.
 */
package io.github.velvonor.mc.servus.foundation.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

/** Standalone model keys in the servus_foundation namespace, with helpers to register and submit them. */
public final class ModelKeys {

  private ModelKeys() {}

  public static StandaloneModelKey<BlockStateModelPart> key(String path) {
    Identifier id = Identifier.fromNamespaceAndPath("servus_foundation", path);
    // The key name is the full namespaced id, for example servus_foundation:block/mill_hub.
    return new StandaloneModelKey<>(id::toString);
  }

  public static void register(ModelEvent.RegisterStandalone event, StandaloneModelKey<BlockStateModelPart> key) {
    // Models must be registered through this event, or getStandaloneModel finds nothing and submit
    // silently draws nothing.
    event.register(key, SimpleUnbakedStandaloneModel.simpleModelWrapper(Identifier.parse(key.getName())));
  }

  /** Submits one standalone model part; a no-op if it is not loaded. */
  public static void submit(StandaloneModelKey<BlockStateModelPart> key, PoseStack poseStack,
      SubmitNodeCollector collector, int light) {
    BlockStateModelPart part = Minecraft.getInstance().getModelManager().getStandaloneModel(key);
    if (part == null) {
      return;
    }
    // Drawn on the cutout block sheet with no tint and no overlay, at the given packed light.
    collector.submitBlockModel(
        poseStack, Sheets.cutoutBlockSheet(), List.of(part),
        BlockModelRenderState.EMPTY_TINTS, light, OverlayTexture.NO_OVERLAY, 0);
  }
}
