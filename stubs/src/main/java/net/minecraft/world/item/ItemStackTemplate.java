// Stand-in for Minecraft's ItemStackTemplate: only what Servus calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.ItemLike;

// An immutable recipe of a stack (item, count, component changes) that makes fresh stacks.
public record ItemStackTemplate(Item item, int count, DataComponentPatch components) {
    public static final Codec<ItemStackTemplate> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStackTemplate::item),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStackTemplate::components)
    ).apply(i, ItemStackTemplate::new)));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = StreamCodec.of(
            (buf, template) -> {
                ByteBufCodecs.registry(Registries.ITEM).encode(buf, template.item);
                ByteBufCodecs.VAR_INT.encode(buf, template.count);
                DataComponentPatch.STREAM_CODEC.encode(buf, template.components);
            },
            buf -> new ItemStackTemplate(ByteBufCodecs.registry(Registries.ITEM).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), DataComponentPatch.STREAM_CODEC.decode(buf)));

    public ItemStackTemplate(ItemLike item) {
        this(item.asItem(), 1, DataComponentPatch.EMPTY);
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack has no template");
        return new ItemStackTemplate(stack.getItem(), stack.getCount(), stack.getComponentsPatch());
    }

    public ItemStack create() {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(components);
        return stack;
    }
}
