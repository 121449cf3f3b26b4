/*
 * Holds a zone's filter as item stacks plus tag id strings and converts it between forms. CODEC
 * and STREAM_CODEC carry both lists whole, while save and load write them to a compound tag under
 * "Items" and "Tags". toPure reduces the stacks to item keys for PutAwayPlan. parseTags turns a
 * typed tag line into normalized ids, and tagLine and itemNames render the filter back as text.
 */
package io.github.velvonor.mc.servus.shuttles.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The product filter a zone exists for, read from (and printed onto) its
 * labels: item entries and tag ids, empty = unfiltered shelf.
 * {@link #toPure()} feeds the pure {@link PutAwayPlan}.
 */
public record ZoneFilter(List<ItemStack> items, List<String> tags) {

	public static final int SLOTS = 9;
	public static final ZoneFilter EMPTY = new ZoneFilter(List.of(), List.of());

	public static final Codec<ZoneFilter> CODEC = RecordCodecBuilder.create(i -> i.group(
			ItemStack.CODEC.listOf().fieldOf("items").forGetter(ZoneFilter::items),
			Codec.STRING.listOf().fieldOf("tags").forGetter(ZoneFilter::tags)
	).apply(i, ZoneFilter::new));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZoneFilter> STREAM_CODEC = StreamCodec.composite(
			ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()), ZoneFilter::items,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ZoneFilter::tags,
			ZoneFilter::new
	);

	public ZoneFilter {
		// List.copyOf keeps the record immutable whatever list the codecs or callers pass in, and
		// it throws on a null list or a null element.
		items = List.copyOf(items);
		tags = List.copyOf(tags);
	}

	public boolean isEmpty() {
		return items.isEmpty() && tags.isEmpty();
	}

	/** The pure routing form over item keys and tag ids - the planner never sees the registry. */
	public PutAwayPlan.Filter<ItemKey> toPure() {
		// A set, so two stacks with the same key count once; empty stacks are skipped because they
		// carry no item to match.
		var keys = new HashSet<ItemKey>();
		for (var stack : items) if (!stack.isEmpty()) keys.add(ItemKey.of(stack));
		return new PutAwayPlan.Filter<>(keys, new HashSet<>(tags));
	}

	public List<String> itemNames() {
		var names = new ArrayList<String>();
		for (var stack : items) if (!stack.isEmpty()) names.add(stack.getHoverName().getString());
		return names;
	}

	public String tagLine() {
		return String.join(", ", tags);
	}

	/** Tag-line parse: comma-separated {@code #namespace:path} entries (# optional, bad ids dropped, dupes collapsed). */
	public static List<String> parseTags(String line) {
		var out = new LinkedHashSet<String>();
		if (line == null) return List.of();
		// Example: "#c:ingots, stone,,c:ingots" gives [c:ingots, minecraft:stone]: one leading #
		// is cut, the blank part is skipped, the unqualified id takes the default namespace, and
		// the repeat collapses in the ordered set.
		for (var part : line.split(",")) {
			var t = part.trim();
			if (t.startsWith("#")) t = t.substring(1);
			if (t.isEmpty()) continue;
			var id = Identifier.tryParse(t);
			if (id != null) out.add(id.toString());
		}
		return List.copyOf(out);
	}

	public CompoundTag save(HolderLookup.Provider registries) {
		var tag = new CompoundTag();
		var list = new ListTag();
		// Empty stacks are not written, so load never sees them.
		for (var stack : items) if (!stack.isEmpty()) list.add(ValueIo.saveStack(registries, stack));
		tag.put("Items", list);
		var tagList = new ListTag();
		for (var t : tags) tagList.add(StringTag.valueOf(t));
		tag.put("Tags", tagList);
		return tag;
	}

	public static ZoneFilter load(CompoundTag tag, HolderLookup.Provider registries) {
		var items = new ArrayList<ItemStack>();
		for (var e : tag.getListOrEmpty("Items")) {
			// Each Items entry is cast to a compound; empty parsed stacks are dropped.
			var stack = ValueIo.parseStack(registries, (CompoundTag) e);
			if (!stack.isEmpty()) items.add(stack);
		}
		var tags = new ArrayList<String>();
		// Stored tags are kept as read rather than passed through parseTags, and a non-string
		// entry becomes an empty string.
		for (var e : tag.getListOrEmpty("Tags")) tags.add(e.asString().orElse(""));
		return new ZoneFilter(items, tags);
	}
}
