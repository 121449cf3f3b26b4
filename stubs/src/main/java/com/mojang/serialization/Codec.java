// Stand-in for Mojang's Codec: only what Servus calls.
// Decode answers the value itself (no Pair).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input); }

    static <A> Codec<A> of(Encode<A> encoder, Decode<A> decoder) {
        return new Codec<>() {
            // The prefix is ignored here, so encoding onto a non-empty prefix returns only the new
            // value. The library merges the value into the prefix instead.
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops); }
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    interface Encode<A> { <T> DataResult<T> encode(A input, DynamicOps<T> ops); }

    interface Decode<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }

    Codec<String> STRING = of(new Encode<>() { public <T> DataResult<T> encode(String v, DynamicOps<T> ops) { return DataResult.success(ops.createString(v)); } },
            new Decode<>() { public <T> DataResult<String> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in); } });
    Codec<Integer> INT = of(new Encode<>() { public <T> DataResult<T> encode(Integer v, DynamicOps<T> ops) { return DataResult.success(ops.createInt(v)); } },
            new Decode<>() { public <T> DataResult<Integer> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); } });
    Codec<Long> LONG = of(new Encode<>() { public <T> DataResult<T> encode(Long v, DynamicOps<T> ops) { return DataResult.success(ops.createLong(v)); } },
            new Decode<>() { public <T> DataResult<Long> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); } });
    Codec<Float> FLOAT = of(new Encode<>() { public <T> DataResult<T> encode(Float v, DynamicOps<T> ops) { return DataResult.success(ops.createFloat(v)); } },
            new Decode<>() { public <T> DataResult<Float> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); } });
    Codec<Double> DOUBLE = of(new Encode<>() { public <T> DataResult<T> encode(Double v, DynamicOps<T> ops) { return DataResult.success(ops.createDouble(v)); } },
            new Decode<>() { public <T> DataResult<Double> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); } });
    Codec<Byte> BYTE = of(new Encode<>() { public <T> DataResult<T> encode(Byte v, DynamicOps<T> ops) { return DataResult.success(ops.createByte(v)); } },
            new Decode<>() { public <T> DataResult<Byte> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::byteValue); } });
    Codec<Short> SHORT = of(new Encode<>() { public <T> DataResult<T> encode(Short v, DynamicOps<T> ops) { return DataResult.success(ops.createShort(v)); } },
            new Decode<>() { public <T> DataResult<Short> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::shortValue); } });
    Codec<Boolean> BOOL = of(new Encode<>() { public <T> DataResult<T> encode(Boolean v, DynamicOps<T> ops) { return DataResult.success(ops.createBoolean(v)); } },
            new Decode<>() { public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); } });

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static <A> Codec<A> unit(A value) {
        return of(new Encode<>() { public <T> DataResult<T> encode(A v, DynamicOps<T> ops) { return DataResult.success(ops.createMap(Map.of())); } },
                new Decode<>() { public <T> DataResult<A> decode(DynamicOps<T> ops, T in) { return DataResult.success(value); } });
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        // The supplier is called again on every encode and decode. The library resolves the
        // delegate codec once and reuses it.
        return of(new Encode<>() { public <T> DataResult<T> encode(A v, DynamicOps<T> ops) { return supplier.get().encodeStart(ops, v); } },
                new Decode<>() { public <T> DataResult<A> decode(DynamicOps<T> ops, T in) { return supplier.get().decode(ops, in); } });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(new Encode<>() {
            public <T> DataResult<T> encode(Map<K, V> map, DynamicOps<T> ops) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : map.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key.isError()) return DataResult.error(() -> key.error().get().message());
                    if (value.isError()) return value;
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
        }, new Decode<>() {
            public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, T in) {
                // Decoding stops at the first bad key or value and returns an error with no
                // partial map. The library keeps the good entries as a partial result.
                return ops.getMap(in).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> key = keyCodec.decode(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.decode(ops, e.getValue());
                        if (key.isError()) return DataResult.error(() -> key.error().get().message());
                        if (value.isError()) return DataResult.error(() -> value.error().get().message());
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        });
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Encode<>() {
            public <T> DataResult<T> encode(List<A> list, DynamicOps<T> ops) {
                List<T> out = new ArrayList<>();
                for (A a : list) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        }, new Decode<>() {
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T in) {
                return ops.getStream(in).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = self.decode(ops, t);
                        // The first element that fails ends decoding with a plain error. The
                        // library reports every failure and carries the decoded elements as a
                        // partial list.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        });
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of(new Encode<>() {
            public <T> DataResult<T> encode(S value, DynamicOps<T> ops) {
                return from.apply(value).<A>map(a -> a).flatMap(a -> self.encodeStart(ops, a));
            }
        }, new Decode<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, T in) {
                return self.decode(ops, in).flatMap(a -> to.apply(a).<S>map(s -> s));
            }
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> out) {
                A kind = type.apply(input);
                DataResult<T> key = self.encodeStart(ops, kind);
                if (key.isError()) return DataResult.error(() -> key.error().get().message());
                out.put(typeKey, key.getOrThrow());
                return ((MapCodec<E>) codec.apply(kind)).encode(input, ops, out);
            }

            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> in) {
                T key = in.get(typeKey);
                if (key == null) return DataResult.error(() -> "No key " + typeKey);
                return self.decode(ops, key).flatMap(kind -> codec.apply(kind).decode(ops, in).map(e -> (E) e));
            }
        }.codec();
    }
}
