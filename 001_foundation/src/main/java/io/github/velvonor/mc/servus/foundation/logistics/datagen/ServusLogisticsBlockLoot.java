/*
 * Produces the loot tables for the two logistics blocks by extending the vanilla block loot
 * sub-provider. `generate` registers one table per block. `getKnownBlocks` hands back the same
 * blocks, so the base class can check that each known block received a table. The tank table
 * copies components out of the broken block's entity into the dropped item.
 */
package io.github.velvonor.mc.servus.foundation.logistics.datagen;

import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsComponents;

import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.CopyComponentsFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Loot tables for the logistics blocks.
 *
 * <p>A duct drops nothing. A tank drops itself, carrying over its fluid and floor components
 * from the block entity.
 */
public final class ServusLogisticsBlockLoot extends BlockLootSubProvider {

    /**
     * This must list exactly the blocks that `generate` adds tables for. The vanilla base class
     * fails generation when a known block has no table, or when a table is built for a block
     * missing from this list.
     */
    private static final List<Block> KNOWN = List.of(
            ServusLogisticsBlocks.UTILITY_DUCT.get(),
            ServusLogisticsBlocks.FLUID_TANK.get()
    );

    public ServusLogisticsBlockLoot(final HolderLookup.Provider registries) {
        // The empty set means no item is treated as explosion-proof. Passing all feature flags
        // means no block is skipped as disabled.
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        // `noDrop()` gives an empty table, so breaking a duct yields no block item.
        add(ServusLogisticsBlocks.UTILITY_DUCT.get(), noDrop());

        Block tank = ServusLogisticsBlocks.FLUID_TANK.get();
        // There is exactly one roll of the tank item. The explosion condition lets a blast destroy
        // that drop. Only the fluid and floor components are copied from the block entity, so any
        // other block-entity data is not carried over.
        add(tank, LootTable.lootTable().withPool(applyExplosionCondition(tank,
                LootPool.lootPool().setRolls(ConstantValue.exactly(1.0F))
                        .add(LootItem.lootTableItem(tank)
                                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(
                                                LootContextParams.BLOCK_ENTITY)
                                        .include(ServusLogisticsComponents.FLUID.get())
                                        .include(ServusLogisticsComponents.TANK_FLOOR.get())))
        )));
    }

    @Override
    protected Iterable<Block> getKnownBlocks() {
        return KNOWN;
    }
}
