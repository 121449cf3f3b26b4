// Stand-in for Minecraft's LootItem: only what Servus calls.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.ConditionUserBuilder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import org.jspecify.annotations.Nullable;

/** An entry dropping one item, run through its functions. */
public record LootItem(Item item, List<LootItemFunction> functions, List<LootItemCondition> conditions)
        implements LootPoolEntryContainer {
    public static Builder lootTableItem(ItemLike item) {
        return new Builder(item.asItem());
    }

    static LootItem fromJson(JsonObject json) {
        List<LootItemFunction> functions = new ArrayList<>();
        List<LootItemCondition> conditions = new ArrayList<>();
        if (json.has("functions")) {
            json.getAsJsonArray("functions").forEach(function -> functions.add(LootItemFunction.fromJson(function.getAsJsonObject())));
        }
        if (json.has("conditions")) {
            json.getAsJsonArray("conditions").forEach(condition -> conditions.add(LootItemCondition.fromJson(condition.getAsJsonObject())));
        }
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(json.get("name").getAsString())).orElseThrow();
        return new LootItem(item, functions, conditions);
    }

    @Override
    public boolean expand(BlockState state, @Nullable BlockEntity blockEntity, List<ItemStack> out) {
        // Here conditions see only the block state. Minecraft tests them against the whole loot
        // context.
        if (!conditions.stream().allMatch(condition -> condition.test(state))) {
            return false;
        }
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction function : functions) {
            stack = function.apply(stack, blockEntity);
        }
        out.add(stack);
        return true;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:item");
        json.addProperty("name", BuiltInRegistries.ITEM.getKey(item).toString());
        if (!functions.isEmpty()) {
            JsonArray array = new JsonArray();
            functions.forEach(function -> array.add(function.toJson()));
            json.add("functions", array);
        }
        if (!conditions.isEmpty()) {
            JsonArray array = new JsonArray();
            conditions.forEach(condition -> array.add(condition.toJson()));
            json.add("conditions", array);
        }
        return json;
    }

    public static final class Builder implements LootPoolEntryContainer.Builder<Builder>, ConditionUserBuilder<Builder> {
        private final Item item;
        private final List<LootItemFunction> functions = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        private Builder(Item item) {
            this.item = item;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        @Override
        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        @Override
        public LootPoolEntryContainer build() {
            return new LootItem(item, List.copyOf(functions), List.copyOf(conditions));
        }
    }
}
