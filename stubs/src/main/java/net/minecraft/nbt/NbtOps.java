// Stand-in for Minecraft's NbtOps: only what Servus calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public Tag createInt(int value) { return new NumericTag(value); }
    @Override public Tag createLong(long value) { return new NumericTag(value); }
    @Override public Tag createFloat(float value) { return new NumericTag(value); }
    @Override public Tag createDouble(double value) { return new NumericTag(value); }
    @Override public Tag createByte(byte value) { return new NumericTag(value); }
    @Override public Tag createShort(short value) { return new NumericTag(value); }
    @Override public Tag createBoolean(boolean value) { return new NumericTag((byte) (value ? 1 : 0)); }

    /**
     * Always builds a ListTag; the game's NbtOps turns a list of only bytes, ints or longs into
     * the matching array tag.
     */
    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof ArrayTag a) return DataResult.success(a.elements().stream());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : c.keySet()) map.put(key, c.get(key));
        return DataResult.success(map);
    }

    @Override public String toString() { return "NBT"; }
}
