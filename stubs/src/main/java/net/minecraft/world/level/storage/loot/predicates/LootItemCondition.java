// Stand-in for Minecraft's LootItemCondition: only what Servus calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A loot condition, kept as the data it writes and tested by reading that data. */
public interface LootItemCondition {
    JsonObject toJson();

    static LootItemCondition fromJson(JsonObject json) {
        return () -> json;
    }

    /** Tested for a block broken without an explosion, so survives_explosion always holds. */
    default boolean test(BlockState state) {
        JsonObject json = toJson();
        return switch (json.get("condition").getAsString()) {
            case "minecraft:survives_explosion" -> true;
            case "minecraft:block_state_property" -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
                    .equals(json.get("block").getAsString()) && json.getAsJsonObject("properties").entrySet().stream()
                    .allMatch(entry -> hasValue(state, entry.getKey(), entry.getValue().getAsString()));
            // Any other condition type throws here, while Minecraft evaluates its full set of
            // condition types.
            default -> throw new IllegalStateException("Unsupported loot condition " + json);
        };
    }

    private static boolean hasValue(BlockState state, String name, String value) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (entry.getKey().getName().equals(name)) {
                return value.equals(valueName(entry.getKey(), entry.getValue()));
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    interface Builder {
        LootItemCondition build();
    }
}
