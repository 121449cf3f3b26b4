// Stand-in for NeoForge's ModelEvent: only what Servus calls.
// Records each registration.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.resources.model.ModelBakery;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

public abstract class ModelEvent extends Event implements IModBusEvent {
  public static class RegisterStandalone extends ModelEvent {
    private final Map<StandaloneModelKey<?>, SimpleUnbakedStandaloneModel<?>> models = new LinkedHashMap<>();

    /**
     * Models are only stored in a private map that nothing here reads back, whereas NeoForge's
     * event collects them for baking.
     */
    public <T> void register(StandaloneModelKey<T> key, SimpleUnbakedStandaloneModel<T> model) {
      models.put(key, model);
    }
  }

  public static class ModifyBakingResult extends ModelEvent {
    private final ModelBakery.BakingResult bakingResult;

    public ModifyBakingResult(ModelBakery.BakingResult bakingResult) {
      this.bakingResult = bakingResult;
    }

    public ModelBakery.BakingResult getBakingResult() {
      return bakingResult;
    }
  }
}
