package io.github.velvonor.mc.servus.foundation.save;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Bridges the value-based save API and plain tags: byte arrays, UUIDs, nested tags, stacks,
 * positions, and tag-shaped saved data.
 */
public final class ValueIo {
    /** The whole input, read back as one tag. */
    private static final MapCodec<CompoundTag> WHOLE = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private ValueIo() {
    }

    public static void putBytes(ValueOutput output, String key, byte[] bytes) {
        CompoundTag tag = new CompoundTag();
        tag.putByteArray(key, bytes);
        output.store(tag);
    }

    /**
     * The bytes under {@code key}, or null when absent. Int arrays are read too: the client update
     * tag carries the same values as ints.
     */
    public static byte @Nullable [] getBytes(ValueInput input, String key) {
        Optional<int[]> ints = input.getIntArray(key);
        if (ints.isPresent()) {
            int[] values = ints.get();
            byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                bytes[i] = (byte) values[i];
            }
            return bytes;
        }
        return whole(input).getByteArray(key).orElse(null);
    }

    public static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i];
        }
        return ints;
    }

    /** Writes nothing for a null id. */
    public static void putUuid(ValueOutput output, String key, @Nullable UUID id) {
        output.storeNullable(key, UUIDUtil.CODEC, id);
    }

    public static @Nullable UUID getUuid(ValueInput input, String key) {
        return input.read(key, UUIDUtil.CODEC).orElse(null);
    }

    public static void putTag(ValueOutput output, String key, CompoundTag tag) {
        output.child(key).store(tag);
    }

    /** The tag under {@code key}, empty when absent. */
    public static CompoundTag getTag(ValueInput input, String key) {
        return input.child(key).map(ValueIo::whole).orElseGet(CompoundTag::new);
    }

    /** Everything in {@code input} as one tag (the counterpart of {@code output.store(tag)}). */
    public static CompoundTag whole(ValueInput input) {
        return input.read(WHOLE).orElseGet(CompoundTag::new);
    }

    /** Runs a writer against a fresh output and returns what it wrote. */
    public static CompoundTag write(BlockEntity blockEntity, HolderLookup.Provider registries, Consumer<ValueOutput> writer) {
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, registries != null ? registries : registries(blockEntity));
        writer.accept(output);
        return output.buildResult();
    }

    /** The block entity's registries; the built-in ones while it has no level. */
    public static HolderLookup.Provider registries(BlockEntity blockEntity) {
        return blockEntity.getLevel() != null
                ? blockEntity.getLevel().registryAccess()
                : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    /** An empty stack saves as an empty tag. */
    public static CompoundTag saveStack(HolderLookup.@Nullable Provider registries, ItemStack stack) {
        Tag tag = ItemStack.OPTIONAL_CODEC.encodeStart(ops(registries), stack).result().orElse(null);
        return tag instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** Empty when the tag holds no valid stack. */
    public static ItemStack parseStack(HolderLookup.@Nullable Provider registries, CompoundTag tag) {
        return ItemStack.OPTIONAL_CODEC.parse(ops(registries), tag).result().orElse(ItemStack.EMPTY);
    }

    public static Tag posTag(BlockPos pos) {
        return BlockPos.CODEC.encodeStart(NbtOps.INSTANCE, pos).getOrThrow();
    }

    public static Optional<BlockPos> readPos(CompoundTag tag, String key) {
        return tag.read(key, BlockPos.CODEC);
    }

    /** Saved data kept as a tag: {@code load} builds it from the tag, {@code save} writes into one. */
    public static <T extends SavedData> SavedDataType<T> tagSavedData(String name, Supplier<T> create,
            BiFunction<CompoundTag, HolderLookup.Provider, T> load, Saver<T> save) {
        HolderLookup.Provider registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        Codec<T> codec = CompoundTag.CODEC.xmap(tag -> load.apply(tag, registries), data -> {
            CompoundTag tag = new CompoundTag();
            save.save(data, tag, registries);
            return tag;
        });
        return new SavedDataType<>(Identifier.withDefaultNamespace(name), create, codec);
    }

    private static com.mojang.serialization.DynamicOps<Tag> ops(HolderLookup.@Nullable Provider registries) {
        return registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
    }

    /** Writes saved data into a tag. */
    @FunctionalInterface
    public interface Saver<T> {
        void save(T data, CompoundTag tag, HolderLookup.Provider registries);
    }
}
