/*
 * Prepares data for a crop item picker: an entry list with a "none" choice followed by every crop
 * item, and a stock map re-keyed from Identifier to its string form. Entry keys and the re-keyed
 * stock both use the item id's toString, so counts can be matched to entries by the same string.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class CropPickerEntries {

    private CropPickerEntries() {}

    /**
     * A "none" entry plus one entry per crop item.
     */
    static List<ItemPicker.Entry> build() {
        List<ItemPicker.Entry> entries = new ArrayList<>();
        entries.add(ItemPicker.Entry.none(Component.translatable(
                "gui.servus_shuttles.field_head.crop_none")));
        // Crop entries follow the iteration order of cropItems, after the single "none" entry.
        for (Item item : FieldHeadBlockEntity.cropItems()) {
            ItemStack stack = new ItemStack(item);
            entries.add(new ItemPicker.Entry(
                    BuiltInRegistries.ITEM.getKey(item).toString(),
                    stack, stack.getHoverName()));
        }
        return entries;
    }

    /**
     * The stock re-keyed by the item id string; {@code null} stays {@code null}.
     */
    static Map<String, Long> keyed(Map<Identifier, Long> stock) {
        if (stock == null) {
            return null;
        }
        // A new map is filled on each call and the input map is left unchanged.
        Map<String, Long> keyed = new HashMap<>();
        stock.forEach((id, count) -> keyed.put(id.toString(), count));
        return keyed;
    }
}
