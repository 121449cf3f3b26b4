// Stand-in for Minecraft's DataComponentPatch: only what Servus calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Changes against a prototype map: a present value sets a component, an empty one removes it. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** {"ns:id": value} for a set component, {"!ns:id": {}} for a removed one; unsaved components are left out. */
    public static final Codec<DataComponentPatch> CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                if (type.codec() == null) continue;
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (entry.getValue().isEmpty()) {
                    out.put("!" + id, ops.createMap(Map.of()));
                    continue;
                }
                DataResult<T> value = encodeValue(type, entry.getValue().get(), ops);
                if (value.isError()) return value;
                out.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
    }, new Codec.Decode<>() {
        @Override
        public <T> DataResult<DataComponentPatch> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Builder builder = builder();
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    boolean removed = entry.getKey().startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? entry.getKey().substring(1) : entry.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null || type.codec() == null)
                        return DataResult.error(() -> "Unknown data component " + entry.getKey());
                    if (removed) {
                        builder.remove(type);
                        continue;
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> value.error().get().message());
                    builder.setUnchecked(type, value.getOrThrow());
                }
                return DataResult.success(builder.build());
            });
        }
    });
    /** Set entries then removed entries, each a registry int id (plus the value for a set one). */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private static <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        List<Map.Entry<DataComponentType<?>, Optional<?>>> set = new ArrayList<>();
        List<DataComponentType<?>> removed = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
            if (entry.getKey().streamCodec() == null) continue;
            if (entry.getValue().isPresent()) set.add(entry);
            else removed.add(entry.getKey());
        }
        // Writes the set count and its entries before the removed count, unlike Minecraft, which
        // writes both counts first, so bytes from one will not read in the other.
        ByteBufCodecs.writeVarInt(buf, set.size());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : set) {
            ByteBufCodecs.writeVarInt(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(entry.getKey()));
            ((StreamCodec) entry.getKey().streamCodec()).encode(buf, entry.getValue().get());
        }
        ByteBufCodecs.writeVarInt(buf, removed.size());
        for (DataComponentType<?> type : removed) ByteBufCodecs.writeVarInt(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
    }

    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        Builder builder = builder();
        for (int i = ByteBufCodecs.readVarInt(buf); i > 0; i--) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.readVarInt(buf));
            builder.setUnchecked(type, type.streamCodec().decode(buf));
        }
        for (int i = ByteBufCodecs.readVarInt(buf); i > 0; i--)
            builder.remove(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.readVarInt(buf)));
        return builder.build();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        private Builder setUnchecked(DataComponentType<?> type, Object value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
