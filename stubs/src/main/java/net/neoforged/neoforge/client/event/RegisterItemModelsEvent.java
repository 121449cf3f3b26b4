// Stand-in for NeoForge's RegisterItemModelsEvent: only what Servus calls.
// Records each item model type.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterItemModelsEvent extends Event implements IModBusEvent {
  private final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> models = new LinkedHashMap<>();

  public void register(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) {
    // Kept here unread; NeoForge adds them to the item model types.
    models.put(id, codec);
  }
}
