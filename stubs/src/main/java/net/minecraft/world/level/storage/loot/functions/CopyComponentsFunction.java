// Stand-in for Minecraft's CopyComponentsFunction: only what Servus calls.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jspecify.annotations.Nullable;

/** Copies the listed data components from a context source (the block entity) onto the dropped stack. */
public record CopyComponentsFunction(Identifier source, List<DataComponentType<?>> include) implements LootItemFunction {
    public static Builder copyComponentsFromBlockEntity(Identifier source) {
        return new Builder(source);
    }

    static CopyComponentsFunction fromJson(JsonObject json) {
        List<DataComponentType<?>> include = new ArrayList<>();
        // Only an include list is read here, and a file with no include array fails. Minecraft's
        // copy_components also reads an exclude list and copies every component when include is
        // absent.
        json.getAsJsonArray("include").forEach(id -> include.add(
                BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(Identifier.parse(id.getAsString())).orElseThrow()));
        return new CopyComponentsFunction(Identifier.withDefaultNamespace(json.get("source").getAsString()), include);
    }

    @Override
    public ItemStack apply(ItemStack stack, @Nullable BlockEntity blockEntity) {
        if (blockEntity != null && source.getPath().equals("block_entity")) {
            DataComponentMap components = blockEntity.collectComponents();
            include.stream().filter(type -> components.get(type) != null).forEach(type -> copy(stack, components, type));
        }
        return stack;
    }

    private static <T> void copy(ItemStack stack, DataComponentMap from, DataComponentType<T> type) {
        stack.set(type, from.get(type));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("function", "minecraft:copy_components");
        json.addProperty("source", source.getPath());
        JsonArray ids = new JsonArray();
        include.forEach(type -> ids.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()));
        json.add("include", ids);
        return json;
    }

    public static final class Builder implements LootItemFunction.Builder {
        private final Identifier source;
        private final List<DataComponentType<?>> include = new ArrayList<>();

        private Builder(Identifier source) {
            this.source = source;
        }

        public Builder include(DataComponentType<?> type) {
            include.add(type);
            return this;
        }

        @Override
        public LootItemFunction build() {
            return new CopyComponentsFunction(source, List.copyOf(include));
        }
    }
}
