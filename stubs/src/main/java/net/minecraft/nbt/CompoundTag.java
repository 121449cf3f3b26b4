// Stand-in for Minecraft's CompoundTag: only what Servus calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    // Passes compounds through NBT ops; other ops have no compound form.
    @SuppressWarnings("unchecked")
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Encode<>() {
        // The game's codec converts through Dynamic, so it also encodes to and decodes from other
        // ops such as JSON; this stub fails for them.
        public <T> com.mojang.serialization.DataResult<T> encode(CompoundTag tag, com.mojang.serialization.DynamicOps<T> ops) {
            return ops == NbtOps.INSTANCE ? com.mojang.serialization.DataResult.success((T) tag.copy())
                    : com.mojang.serialization.DataResult.error(() -> "A compound needs NBT ops");
        }
    }, new Codec.Decode<>() {
        public <T> com.mojang.serialization.DataResult<CompoundTag> decode(com.mojang.serialization.DynamicOps<T> ops, T in) {
            return in instanceof CompoundTag c ? com.mojang.serialization.DataResult.success(c.copy())
                    : com.mojang.serialization.DataResult.error(() -> "Not a compound: " + in);
        }
    });

    public CompoundTag() {}

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Null value for " + key);
        return tags.put(key, value);
    }

    public void putInt(String key, int value) { put(key, new NumericTag(value)); }
    public void putLong(String key, long value) { put(key, new NumericTag(value)); }
    public void putByte(String key, byte value) { put(key, new NumericTag(value)); }
    public void putFloat(String key, float value) { put(key, new NumericTag(value)); }
    public void putDouble(String key, double value) { put(key, new NumericTag(value)); }
    public void putBoolean(String key, boolean value) { put(key, new NumericTag((byte) (value ? 1 : 0))); }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
    public void putIntArray(String key, int[] value) { put(key, new ArrayTag(value)); }
    public void putLongArray(String key, long[] value) { put(key, new ArrayTag(value)); }
    public void putByteArray(String key, byte[] value) { put(key, new ArrayTag(value)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Set<String> keySet() { return tags.keySet(); }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(String key) { return tags.containsKey(key) ? tags.get(key).asString() : Optional.empty(); }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public byte getByteOr(String key, byte fallback) { return getByte(key).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    /**
     * These array getters return clones, where the game hands back the tag's own array, so changes
     * to the result do not reach the tag here.
     */
    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof int[] v ? Optional.of(v.clone()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof long[] v ? Optional.of(v.clone()) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof byte[] v ? Optional.of(v.clone()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> void store(String key, Codec<T> codec, T value) {
        put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tags.get(key);
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        // Keys are never quoted or escaped here, so the text can differ from the game's SNBT
        // output.
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v));
        return out.append('}').toString();
    }
}
