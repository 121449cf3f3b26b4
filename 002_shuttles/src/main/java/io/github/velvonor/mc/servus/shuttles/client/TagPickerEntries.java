/*
 * Builds the option list for an ItemPicker from one item tag: a "none" entry with the given label
 * always comes first, then one entry per tag member, keyed by the member's registry id string and
 * carrying a stack and its hover name. getTagOrEmpty makes an unknown or unbound tag yield only
 * the "none" entry.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Picker entries for one item tag: a clear choice first, then each member. */
final class TagPickerEntries {

    private TagPickerEntries() {
    }

    static List<ItemPicker.Entry> build(TagKey<Item> tag, Component none) {
        var entries = new ArrayList<ItemPicker.Entry>();
        entries.add(ItemPicker.Entry.none(none));
        BuiltInRegistries.ITEM.getTagOrEmpty(tag)
                .forEach(member -> {
                    var stack = new ItemStack(member.value());
                    entries.add(new ItemPicker.Entry(
                            BuiltInRegistries.ITEM.getKey(member.value()).toString(),
                            stack, stack.getHoverName()));
                });
        return entries;
    }
}
