// Stand-in for Minecraft's TagValueInput: only what Servus calls.
// Reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, tag);
    }

    static DynamicOps<Tag> ops(HolderLookup.Provider lookup) {
        return lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        // A decode failure only gives an empty result, and nothing goes to the reporter, which
        // this stub never uses. Minecraft's TagValueInput reports the failure to its
        // ProblemReporter.
        return value == null ? Optional.empty() : codec.parse(ops(lookup), value).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        java.util.Map<String, Tag> map = new java.util.LinkedHashMap<>();
        tag.keySet().forEach(key -> map.put(key, tag.get(key)));
        return codec.decode(ops(lookup), map).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(reporter, lookup, c));
    }

    @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(reporter, lookup, tag.getCompoundOrEmpty(key)); }
    @Override public Optional<String> getString(String key) { return tag.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }
    @Override public HolderLookup.Provider lookup() { return lookup; }
}
