// Stand-in for Minecraft's BlockLootSubProvider: only what Servus calls.
package net.minecraft.data.loot;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.ConditionUserBuilder;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/** Block loot tables: each known block must get exactly one table, stored under "blocks/<block path>". */
public abstract class BlockLootSubProvider implements LootTableSubProvider {
    protected final HolderLookup.Provider registries;
    protected final Set<Item> explosionResistant;
    protected final FeatureFlagSet enabledFeatures;
    private final Map<Identifier, LootTable.Builder> tables = new LinkedHashMap<>();

    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures,
            HolderLookup.Provider registries) {
        this.explosionResistant = explosionResistant;
        this.enabledFeatures = enabledFeatures;
        this.registries = registries;
    }

    protected abstract void generate();

    protected abstract Iterable<Block> getKnownBlocks();

    public static Identifier lootTableId(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).withPrefix("blocks/");
    }

    @Override
    public void generate(BiConsumer<Identifier, LootTable.Builder> output) {
        generate();
        Map<Identifier, LootTable.Builder> left = new LinkedHashMap<>(tables);
        // Every known block gets a table id derived from its registry name. Minecraft's version
        // instead skips blocks not enabled by enabledFeatures, uses each block's own loot table
        // key, and passes over blocks that have none.
        for (Block block : getKnownBlocks()) {
            Identifier id = lootTableId(block);
            LootTable.Builder table = left.remove(id);
            if (table == null) {
                throw new IllegalStateException("Missing loottable '" + id + "' for '" + BuiltInRegistries.BLOCK.getKey(block) + "'");
            }
            output.accept(id, table);
        }
        if (!left.isEmpty()) {
            throw new IllegalStateException("Created block loot tables for non-blocks: " + left.keySet());
        }
    }

    protected void add(Block block, LootTable.Builder table) {
        tables.put(lootTableId(block), table);
    }

    protected void dropSelf(Block block) {
        add(block, createSingleItemTable(block));
    }

    public static LootTable.Builder noDrop() {
        return LootTable.lootTable();
    }

    public LootTable.Builder createSingleItemTable(ItemLike item) {
        return LootTable.lootTable().withPool(applyExplosionCondition(item,
                LootPool.lootPool().setRolls(ConstantValue.exactly(1.0F)).add(LootItem.lootTableItem(item))));
    }

    public <T extends Comparable<T> & StringRepresentable> LootTable.Builder createSinglePropConditionTable(Block block,
            Property<T> property, T value) {
        return LootTable.lootTable().withPool(applyExplosionCondition(block, LootPool.lootPool()
                .setRolls(ConstantValue.exactly(1.0F))
                .add(LootItem.lootTableItem(block).when(() -> () -> {
                    JsonObject json = new JsonObject();
                    json.addProperty("condition", "minecraft:block_state_property");
                    json.addProperty("block", BuiltInRegistries.BLOCK.getKey(block).toString());
                    JsonObject properties = new JsonObject();
                    properties.addProperty(property.getName(), value.getSerializedName());
                    json.add("properties", properties);
                    return json;
                }))));
    }

    @SuppressWarnings("unchecked")
    protected <T extends ConditionUserBuilder<T>> T applyExplosionCondition(ItemLike item, ConditionUserBuilder<T> builder) {
        return explosionResistant.contains(item.asItem()) ? (T) builder
                : builder.when(() -> () -> condition("minecraft:survives_explosion"));
    }

    private static JsonObject condition(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("condition", type);
        return json;
    }
}
