// Stand-in for Minecraft's LootPool: only what Servus calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.ConditionUserBuilder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public record LootPool(NumberProvider rolls, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions,
        List<LootItemFunction> functions) {
    public static Builder lootPool() {
        return new Builder();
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
