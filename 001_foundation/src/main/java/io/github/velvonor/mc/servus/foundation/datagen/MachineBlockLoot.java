/*
 * Builds loot tables for the machine blocks from two lists in MachineDataParts. Self-dropping
 * blocks drop themselves. Two-half blocks drop only from their lower half, so breaking the pair
 * yields one item. Stone-dropping blocks drop one item that carries the material component copied
 * from their block entity. getKnownBlocks returns those same two lists, so the base provider
 * checks tables for exactly these blocks.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.machine.TwoHalves;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.functions.CopyComponentsFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** The block loot tables for the machine blocks. */
final class MachineBlockLoot extends BlockLootSubProvider {

    MachineBlockLoot(HolderLookup.Provider registries) {
        // Set.of() exempts no items from explosion decay, and every registered feature flag is
        // enabled.
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        for (Block block : MachineDataParts.selfDropping()) {
            if (block.defaultBlockState().hasProperty(TwoHalves.HALF)) {
                // The table drops only when HALF is LOWER, so the upper half yields nothing.
                add(block, createSinglePropConditionTable(block, TwoHalves.HALF, DoubleBlockHalf.LOWER));
            } else {
                dropSelf(block);
            }
        }

        for (Block block : MachineDataParts.stoneDropping()) {
            add(block, createSingleItemTable(block)
                    .apply(CopyComponentsFunction
                            .copyComponentsFromBlockEntity(LootContextParams.BLOCK_ENTITY)
                            .include(MaterialContent.MATERIAL.get())));
        }
    }

    @Override
    protected Iterable<Block> getKnownBlocks() {
        return Stream.concat(
                MachineDataParts.selfDropping().stream(),
                MachineDataParts.stoneDropping().stream()).toList();
    }
}
