// Stand-in for Minecraft's ByteBufCodecs: only what Servus calls.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * Length errors throw IllegalArgumentException, and decoding allocates the declared byte count
     * without checking it first, while Minecraft throws EncoderException or DecoderException and
     * rejects more than three bytes per allowed character before reading.
     */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            byte[] bytes = new byte[readVarInt(buf)];
            buf.readBytes(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
            return s;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return list(Integer.MAX_VALUE); }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too long (" + list.size() + " > " + maxSize + ")");
            writeVarInt(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int size = readVarInt(buf);
            if (size > maxSize) throw new IllegalArgumentException("List too long (" + size + " > " + maxSize + ")");
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            writeVarInt(buf, map.size());
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int size = readVarInt(buf);
            M map = factory.apply(size);
            for (int i = 0; i < size; i++) {
                K k = keyCodec.decode(buf);
                map.put(k, valueCodec.decode(buf));
            }
            return map;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> writeVarInt(buf, toId.applyAsInt(v)), buf -> byId.apply(readVarInt(buf)));
    }

    @SuppressWarnings("unchecked")
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, v) -> {
            Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
            STRING_UTF8.encode(buf, registry.getKey(v).toString());
        }, buf -> {
            Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
            return registry.getValue(Identifier.parse(STRING_UTF8.decode(buf)));
        });
    }
}
