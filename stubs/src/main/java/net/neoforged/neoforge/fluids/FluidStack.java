// Stand-in for NeoForge's FluidStack: only what Servus calls.
package net.neoforged.neoforge.fluids;

import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack implements DataComponentGetter {
    public static final FluidStack EMPTY = new FluidStack((Fluid) null, 0);

    /**
     * The id field accepts the empty fluid here, which NeoForge's codec rejects; the amount must
     * still be at least 1.
     */
    public static final Codec<FluidStack> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(FluidStack::getComponentsPatch)
    ).apply(i, FluidStack::fromParts)));

    // The empty stack is written as an empty map and read back from one.
    public static final Codec<FluidStack> OPTIONAL_CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <T> DataResult<T> encode(FluidStack stack, DynamicOps<T> ops) {
            return stack.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encodeStart(ops, stack);
        }
    }, new Codec.Decode<>() {
        @Override
        public <T> DataResult<FluidStack> decode(DynamicOps<T> ops, T input) {
            boolean empty = ops.getMap(input).result().map(Map::isEmpty).orElse(false);
            return empty ? DataResult.success(EMPTY) : CODEC.parse(ops, input);
        }
    });

    // Amount first; an amount of 0 stands for the empty stack.
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                ByteBufCodecs.VAR_INT.encode(buf, stack.getAmount());
                if (stack.isEmpty()) return;
                ByteBufCodecs.registry(Registries.FLUID).encode(buf, stack.getFluid());
                DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
            },
            buf -> {
                int amount = ByteBufCodecs.VAR_INT.decode(buf);
                if (amount <= 0) return EMPTY;
                Fluid fluid = ByteBufCodecs.registry(Registries.FLUID).decode(buf);
                return fromParts(fluid, amount, DataComponentPatch.STREAM_CODEC.decode(buf));
            });

    /**
     * An empty stack throws IllegalArgumentException here on both encode and decode, where
     * NeoForge throws EncoderException and DecoderException.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                FluidStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
                return stack;
            });

    private final Fluid fluid;
    private int amount;
    private final PatchedDataComponentMap components;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, new PatchedDataComponentMap(DataComponentMap.EMPTY));
    }

    private FluidStack(Fluid fluid, int amount, PatchedDataComponentMap components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    private static FluidStack fromParts(Fluid fluid, int amount, DataComponentPatch patch) {
        FluidStack stack = new FluidStack(fluid, amount);
        stack.components.applyPatch(patch);
        return stack;
    }

    public boolean isEmpty() {
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> typeHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(getFluid());
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return typeHolder().is(tag);
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void grow(int delta) {
        setAmount(amount + delta);
    }

    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public DataComponentPatch getComponentsPatch() {
        return components.asPatch();
    }

    public Component getHoverName() {
        return Component.translatable(getFluidType().getDescriptionId());
    }

    public FluidStack copy() {
        return copyWithAmount(amount);
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        return new FluidStack(fluid, amount, components.copy());
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (a.getFluid() != b.getFluid()) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a == b || a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    public static int hashFluidAndComponents(FluidStack stack) {
        return stack.isEmpty() ? 0 : Objects.hash(stack.getFluid(), stack.components);
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
