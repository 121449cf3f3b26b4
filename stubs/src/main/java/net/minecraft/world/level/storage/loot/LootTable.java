// Stand-in for Minecraft's LootTable: only what Servus calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import org.jspecify.annotations.Nullable;

/** A loot table: data generation builds it and {@link #toJson} writes it; {@link #fromJson} reads it back. */
public record LootTable(Identifier paramSet, List<LootPool> pools, List<LootItemFunction> functions) {
    public static Builder lootTable() {
        return new Builder();
    }

    public static LootTable fromJson(JsonObject json) {
        List<LootPool> pools = new ArrayList<>();
        List<LootItemFunction> functions = new ArrayList<>();
        if (json.has("pools")) {
            json.getAsJsonArray("pools").forEach(pool -> pools.add(LootPool.fromJson(pool.getAsJsonObject())));
        }
        if (json.has("functions")) {
            json.getAsJsonArray("functions").forEach(function -> functions.add(LootItemFunction.fromJson(function.getAsJsonObject())));
        }
        return new LootTable(json.has("type") ? Identifier.parse(json.get("type").getAsString()) : null, pools, functions);
    }

    /** The drops of a block broken in the given state, without an explosion. */
    public List<ItemStack> getRandomItems(BlockState state, @Nullable BlockEntity blockEntity) {
        // Minecraft's getRandomItems takes loot parameters, but this stub is handed the block
        // state and block entity directly. It runs the table-level functions on every stack the
        // pools add and keeps only the stacks that are not empty.
        List<ItemStack> items = new ArrayList<>();
        pools.forEach(pool -> pool.addItems(state, blockEntity, items));
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : items) {
            for (LootItemFunction function : functions) {
                stack = function.apply(stack, blockEntity);
            }
            if (!stack.isEmpty()) {
                out.add(stack);
            }
        }
        return out;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (paramSet != null) {
            json.addProperty("type", paramSet.toString());
        }
        if (!pools.isEmpty()) {
            JsonArray array = new JsonArray();
            pools.forEach(pool -> array.add(pool.toJson()));
            json.add("pools", array);
        }
        if (!functions.isEmpty()) {
            JsonArray array = new JsonArray();
            functions.forEach(function -> array.add(function.toJson()));
            json.add("functions", array);
        }
        return json;
    }

    public static final class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();
        private Identifier paramSet;

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        public Builder setParamSet(Identifier paramSet) {
            this.paramSet = paramSet;
            return this;
        }

        public LootTable build() {
            return new LootTable(paramSet, List.copyOf(pools), List.copyOf(functions));
        }
    }
}
