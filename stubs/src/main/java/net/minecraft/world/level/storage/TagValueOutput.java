// Stand-in for Minecraft's TagValueOutput: only what Servus calls.
// Writes into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, TagValueInput.ops(lookup), new CompoundTag());
    }

    public CompoundTag buildResult() { return tag; }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // An encode failure leaves the key unset and reports nothing. Minecraft's TagValueOutput
        // reports it to its ProblemReporter.
        codec.encodeStart(ops, value).ifSuccess(encoded -> tag.put(key, encoded));
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override public void store(CompoundTag values) { tag.merge(values); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(reporter, ops, child);
    }

    @Override public void discard(String key) { tag.remove(key); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putIntArray(String key, int[] value) { tag.putIntArray(key, value); }
}
