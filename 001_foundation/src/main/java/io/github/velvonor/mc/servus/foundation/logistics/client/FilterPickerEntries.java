package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Every registered item except air as a picker entry, after a &#x2018;none&#x2019; entry;
 * built once on first use and cached. The search and the scrolling are the
 * shared {@link ItemPicker}&#x2019;s.
 */
final class FilterPickerEntries {

	/**
	 * Built on the first get() and reused for every later call.
	 */
	private static List<ItemPicker.Entry> entries;

	private FilterPickerEntries() {}

	static List<ItemPicker.Entry> get() {
		if (entries == null) entries = build();
		return entries;
	}

	private static List<ItemPicker.Entry> build() {
		List<ItemPicker.Entry> list = new ArrayList<>();
		// The none entry always comes first, ahead of every item.
		list.add(ItemPicker.Entry.none(Component.translatable("gui.servus_foundation.filter_none")));
		for (Item item : BuiltInRegistries.ITEM) {
			if (item == Items.AIR) continue;
			ItemStack stack = new ItemStack(item);
			String id = BuiltInRegistries.ITEM.getKey(item).toString();
			list.add(new ItemPicker.Entry(id, stack, nameOf(stack, id)));
		}
		return List.copyOf(list);
	}

	/** The item&#x2019;s hover name, or its id when that name is blank or fails. */
	private static net.minecraft.network.chat.Component nameOf(ItemStack stack, String id) {
		// Any RuntimeException from the name lookup falls back to the id, so one item cannot abort
		// building the whole list.
		try {
			net.minecraft.network.chat.Component hover = stack.getHoverName();
			if (!hover.getString().isBlank()) return hover;
		} catch (RuntimeException e) { /* fall back to the id */ }
		return net.minecraft.network.chat.Component.literal(id);
	}
}
