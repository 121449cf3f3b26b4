// Stand-in for Minecraft's LootPool: only what Servus calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.ConditionUserBuilder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import org.jspecify.annotations.Nullable;

public record LootPool(NumberProvider rolls, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions,
        List<LootItemFunction> functions) {
    public static Builder lootPool() {
        return new Builder();
    }

    static LootPool fromJson(JsonObject json) {
        List<LootPoolEntryContainer> entries = new ArrayList<>();
        List<LootItemCondition> conditions = new ArrayList<>();
        List<LootItemFunction> functions = new ArrayList<>();
        json.getAsJsonArray("entries").forEach(entry -> entries.add(LootPoolEntryContainer.fromJson(entry.getAsJsonObject())));
        if (json.has("conditions")) {
            json.getAsJsonArray("conditions").forEach(condition -> conditions.add(LootItemCondition.fromJson(condition.getAsJsonObject())));
        }
        if (json.has("functions")) {
            json.getAsJsonArray("functions").forEach(function -> functions.add(LootItemFunction.fromJson(function.getAsJsonObject())));
        }
        return new LootPool(NumberProvider.fromJson(json.get("rolls")), entries, conditions, functions);
    }

    /** Each roll adds the items of the first entry whose conditions hold, then runs the pool's functions on them. */
    void addItems(BlockState state, @Nullable BlockEntity blockEntity, List<ItemStack> out) {
        if (!conditions.stream().allMatch(condition -> condition.test(state))) {
            return;
        }
        List<ItemStack> items = new ArrayList<>();
        // The roll count is just the provider's value cast to int, with no bonus; Minecraft adds
        // bonus rolls scaled by the looter's luck.
        for (int roll = 0; roll < (int) rolls.value(); roll++) {
            for (LootPoolEntryContainer entry : entries) {
                // This stub takes the first entry that expands and moves on. Minecraft gathers
                // every entry that expands in a roll and picks one at random by weight, so with
                // two matching entries this stub always yields the first.
                if (entry.expand(state, blockEntity, items)) {
                    break;
                }
            }
        }
        for (ItemStack stack : items) {
            for (LootItemFunction function : functions) {
                stack = function.apply(stack, blockEntity);
            }
            out.add(stack);
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add("rolls", rolls.toJson());
        json.addProperty("bonus_rolls", 0.0F);
        JsonArray array = new JsonArray();
        entries.forEach(entry -> array.add(entry.toJson()));
        json.add("entries", array);
        if (!conditions.isEmpty()) {
            JsonArray list = new JsonArray();
            conditions.forEach(condition -> list.add(condition.toJson()));
            json.add("conditions", list);
        }
        if (!functions.isEmpty()) {
            JsonArray list = new JsonArray();
            functions.forEach(function -> list.add(function.toJson()));
            json.add("functions", list);
        }
        return json;
    }

    public static final class Builder implements ConditionUserBuilder<Builder> {
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        @Override
        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(rolls, List.copyOf(entries), List.copyOf(conditions), List.copyOf(functions));
        }
    }
}
