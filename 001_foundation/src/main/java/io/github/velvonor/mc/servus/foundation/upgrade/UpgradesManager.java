/*
 * Reload listener that reads every JSON file under the data directory and keeps only those whose
 * path is "upgrades". From them it builds an immutable map of item id to speed_multiplier, reached
 * through the single INSTANCE. The map is replaced whole on each reload and on each set or remove,
 * never changed in place. Because the field is volatile, a reader on another thread sees either
 * the old map or the new one.
 */
package io.github.velvonor.mc.servus.foundation.upgrade;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

// upgrades.json files in the "data" directory of each namespace, a flat map of item id to stats
public final class UpgradesManager extends SimpleJsonResourceReloadListener<JsonElement> {

  public static final Identifier LISTENER_ID =
    Identifier.fromNamespaceAndPath("servus_foundation", "upgrades_manager");

  public static final UpgradesManager INSTANCE = new UpgradesManager();

  private static final String FILE = "upgrades";

  private volatile Map<Identifier, Double> multipliers = Map.of();

  private UpgradesManager() {
    // The converter strips the prefix and the .json extension, so a file's id path is its path
    // below the data directory.
    super(ExtraCodecs.JSON, FileToIdConverter.json("data"));
  }

  @Override
  protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
    Map<Identifier, Double> read = new HashMap<>();

    files.forEach((file, element) -> {
      // The listener receives every JSON under the prefix, so any other path, including a nested
      // one ending in upgrades, is ignored, as is a top-level value that is not an object.
      if (!file.getPath().equals(FILE) || !(element instanceof JsonObject json)) {
        return;
      }
      for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
        Identifier id = Identifier.tryParse(entry.getKey());
        // entries need a valid item id and a speed_multiplier
        if (id != null && entry.getValue() instanceof JsonObject stats && stats.has("speed_multiplier")) {
          // An item id that appears in several files keeps the value from whichever file is
          // visited last.
          read.put(id, stats.get("speed_multiplier").getAsDouble());
        } else {
          ServusFoundation.LOGGER.warn("Upgrades: skipping entry {} in {}", entry.getKey(), file);
        }
      }
    });

    // Map.copyOf yields an unmodifiable map, which is why edit changes a HashMap copy and then
    // swaps it in.
    this.multipliers = Map.copyOf(read);
    ServusFoundation.LOGGER.info("Upgrades: {}", this.multipliers);
  }

  @Nullable
  public Double multiplier(Identifier id) {
    return this.multipliers.get(id);
  }

  // in-memory overrides; the next reload rebuilds from datapacks
  public void set(Identifier id, double multiplier) {
    edit(copy -> copy.put(id, multiplier));
  }

  public void remove(Identifier id) {
    edit(copy -> copy.remove(id));
  }

  private void edit(Consumer<Map<Identifier, Double>> change) {
    // Copying the map, changing the copy and assigning it back means readers never see a
    // half-applied edit.
    Map<Identifier, Double> copy = new HashMap<>(this.multipliers);
    change.accept(copy);
    this.multipliers = Map.copyOf(copy);
  }
}
