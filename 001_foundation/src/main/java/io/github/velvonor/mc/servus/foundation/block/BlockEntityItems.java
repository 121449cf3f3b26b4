package io.github.velvonor.mc.servus.foundation.block;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueOutput;

/** Puts a block entity onto its item, so placing the item restores the block's contents. */
public final class BlockEntityItems {
    private BlockEntityItems() {
    }

    /**
     * Writes the block entity's saved data onto {@code stack} (without what its components carry)
     * and copies its components, e.g. its material.
     */
    public static void saveToItem(BlockEntity blockEntity, ItemStack stack, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        output.store(blockEntity.saveCustomOnly(registries));
        // Values the components carry stay out of the tag, so they are not loaded twice.
        blockEntity.removeComponentsFromTag(output);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(blockEntity.getType(), output.buildResult()));
        DataComponentMap components = blockEntity.collectComponents();
        for (DataComponentType<?> type : components.keySet()) {
            copy(components, type, stack);
        }
    }

    private static <T> void copy(DataComponentMap components, DataComponentType<T> type, ItemStack stack) {
        stack.set(type, components.get(type));
    }
}
