package io.github.velvonor.mc.servus.shuttles.zone;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A zone: its name plus the product filter it stamps onto labels. Keyed by
 * its {@link #key() canonical name}.
 */
public record ZoneDefinition(String name, ZoneFilter filter) {

	public ZoneDefinition {
		// Every instance holds the display form of the name, including those built by `of` and
		// `load`. `key()` derives from that form.
		name = io.github.velvonor.mc.servus.shuttles.zone.ZoneNames.display(name);
	}

	public String key() {
		return io.github.velvonor.mc.servus.shuttles.zone.ZoneNames.key(name);
	}

	/** The definition a stack's label describes, or null for an unnamed or plain stack. */
	public static ZoneDefinition of(ItemStack label) {
		// Only an explicit custom name counts; a label with its default item name describes no
		// zone.
		if (!label.has(DataComponents.CUSTOM_NAME)) return null;
		var name = io.github.velvonor.mc.servus.shuttles.zone.ZoneNames.display(label.getHoverName().getString());
		// A name that normalizes to empty is no zone.
		if (name.isEmpty()) return null;
		return new ZoneDefinition(name,
				label.getOrDefault(ServusShuttlesComponents.ZONE_FILTER.get(), ZoneFilter.EMPTY));
	}

	public CompoundTag save(HolderLookup.Provider registries) {
		// "Name" shares the compound with the filter's "Items" and "Tags" keys, so it must not
		// reuse either.
		var tag = filter.save(registries);
		tag.putString("Name", name);
		return tag;
	}

	public static ZoneDefinition load(CompoundTag tag, HolderLookup.Provider registries) {
		var name = io.github.velvonor.mc.servus.shuttles.zone.ZoneNames.display(tag.getStringOr("Name", ""));
		// A missing or empty name loads as null, not as an unnamed zone.
		if (name.isEmpty()) return null;
		return new ZoneDefinition(name, ZoneFilter.load(tag, registries));
	}
}
