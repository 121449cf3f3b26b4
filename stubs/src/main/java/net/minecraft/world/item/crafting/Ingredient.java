// Stand-in for Minecraft's Ingredient: only what Servus calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;

/**
 * A set of items (direct, or a tag read when tested), optionally narrowed by an extra stack test
 * (NeoForge's custom ingredients). In data it is a list of item ids and "#tag" ids.
 */
public final class Ingredient implements Predicate<ItemStack> {
    /**
     * Only a string list is read or written here, a tag as ["#id"], and an empty list is accepted;
     * Minecraft also reads a bare id or "#tag" string and rejects empty ingredients.
     */
    public static final Codec<Ingredient> CODEC = Codec.STRING.listOf().xmap(Ingredient::fromStrings, Ingredient::toStrings);
    /**
     * Ids travel as UTF-8 strings here; Minecraft's network codec sends numeric registry ids for
     * listed items.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                List<String> ids = ingredient.toStrings();
                ByteBufCodecs.VAR_INT.encode(buf, ids.size());
                ids.forEach(id -> ByteBufCodecs.STRING_UTF8.encode(buf, id));
            },
            buf -> {
                int size = ByteBufCodecs.VAR_INT.decode(buf);
                List<String> ids = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    ids.add(ByteBufCodecs.STRING_UTF8.decode(buf));
                }
                return fromStrings(ids);
            });

    private final HolderSet<Item> values;
    private final Predicate<ItemStack> extra;

    private Ingredient(HolderSet<Item> values, Predicate<ItemStack> extra) {
        this.values = values;
        this.extra = extra;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items));
    }

    public static Ingredient of(Stream<? extends ItemLike> items) {
        return new Ingredient(HolderSet.direct(items.map(item -> BuiltInRegistries.ITEM.wrapAsHolder(item.asItem())).toList()), null);
    }

    public static Ingredient of(HolderSet<Item> items) {
        return new Ingredient(items, null);
    }

    /** A tag ingredient; a tag not bound yet is created empty in the registry and filled when bound. */
    public static Ingredient ofTag(HolderGetter<Item> items, TagKey<Item> tag) {
        // Minecraft's getOrThrow fails on a missing tag; this stub binds the tag empty in a
        // MappedRegistry, or else returns an unbound named set.
        if (items.get(tag).isEmpty() && items instanceof MappedRegistry<Item> registry) {
            registry.bindTag(tag, List.of());
        }
        return of(items.get(tag).orElseGet(() -> new HolderSet.Named<>(tag)));
    }

    /** The same items, further narrowed by {@code test} (used by NeoForge's custom ingredients). */
    public static Ingredient withTest(Ingredient base, Predicate<ItemStack> test) {
        return new Ingredient(base.values, base.extra == null ? test : base.extra.and(test));
    }

    public Stream<Holder<Item>> items() {
        return values.stream();
    }

    public boolean isEmpty() {
        return values.size() == 0;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        boolean listed = values.stream().anyMatch(holder -> holder.value() == stack.getItem());
        return listed && (extra == null || extra.test(stack));
    }

    public SlotDisplay display() {
        return new SlotDisplay.Composite(items().map(holder -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(holder)).toList());
    }

    private List<String> toStrings() {
        if (values instanceof HolderSet.Named<Item> named) {
            return List.of("#" + named.key().location());
        }
        return items().map(holder -> BuiltInRegistries.ITEM.getKey(holder.value()).toString()).toList();
    }

    private static Ingredient fromStrings(List<String> ids) {
        if (ids.size() == 1 && ids.getFirst().startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(ids.getFirst().substring(1)));
            return ofTag(BuiltInRegistries.ITEM, tag);
        }
        return of(ids.stream().map(id -> Optional.ofNullable(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id))));
    }

    @Override
    public String toString() {
        return "Ingredient" + toStrings();
    }
}
