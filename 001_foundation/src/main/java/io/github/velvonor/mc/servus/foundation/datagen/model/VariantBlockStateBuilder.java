/*
 * Builds a variants blockstate json mapping each state key string to its list of configured
 * models. forAllStates asks the mapper for every possible state of the owning block, and single
 * stores one entry under the empty key. A later put with the same key replaces the earlier models
 * while keeping the first position.
 */
package io.github.velvonor.mc.servus.foundation.datagen.model;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class VariantBlockStateBuilder {

    private final Block owner;
    private final Map<String, List<ConfiguredModel>> variants = new LinkedHashMap<>();

    VariantBlockStateBuilder(Block owner) {
        this.owner = owner;
    }

    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        for (BlockState state : owner.getStateDefinition().getPossibleStates()) {
            variants.put(key(state), Arrays.asList(mapper.apply(state)));
        }
        return this;
    }

    void single(ConfiguredModel... models) {
        // The empty key matches every state of the block.
        variants.put("", Arrays.asList(models));
    }

    private static String key(BlockState state) {
        // Properties are joined in state order as name=value pairs, so a state gives a key such as
        // "facing=north,lit=false".
        return state.getProperties().stream()
                .map(property -> property.getName() + "="
                        + ((Property) property).getName(state.getValue((Property) property)))
                .collect(Collectors.joining(","));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        variants.forEach((key, models) -> json.add(key, ConfiguredModel.toJson(models)));
        JsonObject root = new JsonObject();
        root.add("variants", json);
        return root;
    }
}
