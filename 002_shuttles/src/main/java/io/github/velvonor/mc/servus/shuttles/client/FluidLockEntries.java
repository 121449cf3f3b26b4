package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Builds the {@link ItemPicker} entries for the Fluid Gantry's lock buttons:
 * an "Any" entry, a content entry (bucket icon), and one entry per registered
 * source fluid that has a bucket (its filled bucket as icon). Ids are fluid
 * registry ids, plus the {@link #CONTENT_ID} sentinel.
 */
final class FluidLockEntries {

    /** Selects the lock-mode-1 entry; fluid ids come from the registry. */
    static final String CONTENT_ID = "#content";

    private FluidLockEntries() {
    }

    static List<ItemPicker.Entry> build() {
        List<ItemPicker.Entry> entries = new ArrayList<>();
        // Order is fixed: "Any" first, the content entry second, then fluids in registry iteration
        // order.
        entries.add(ItemPicker.Entry.none(Component.translatable("gui.servus_shuttles.fluid_gantry.lock_any")));
        entries.add(new ItemPicker.Entry(CONTENT_ID, new ItemStack(Items.BUCKET),
                Component.translatable("gui.servus_shuttles.fluid_gantry.lock_content")));
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            // Source fluids that have a bucket.
            if (fluid != Fluids.EMPTY && fluid.isSource(fluid.defaultFluidState())
                    && fluid.getBucket() != Items.AIR) {
                entries.add(new ItemPicker.Entry(
                        BuiltInRegistries.FLUID.getKey(fluid).toString(),
                        new ItemStack(fluid.getBucket()),
                        new FluidStack(fluid, 1).getHoverName()));
            }
        }
        return entries;
    }

    /** Entry id of a locked fluid: "" when there is none, else the fluid id. */
    static String idOf(Fluid lock) {
        // A null lock maps to "", which is never a fluid id.
        return lock == null ? "" : BuiltInRegistries.FLUID.getKey(lock).toString();
    }
}
