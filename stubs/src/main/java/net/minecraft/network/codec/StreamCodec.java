// Stand-in for Minecraft's StreamCodec: only what Servus calls.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buf, value) -> encoder.encode(value, buf), decoder);
    }

    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buf, v) -> {
            if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
        }, buf -> value);
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) { return operation.apply(this); }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buf, o) -> self.encode(buf, from.apply(o)), buf -> to.apply(self.decode(buf)));
    }

    @SuppressWarnings("unchecked")
    default <S extends B> StreamCodec<S, V> cast() { return (StreamCodec<S, V>) this; }

    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); return factory.apply(v1); });
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, Fn2<T1, T2, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); return factory.apply(v1, v2); });
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, Fn3<T1, T2, T3, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); return factory.apply(v1, v2, v3); });
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, Fn4<T1, T2, T3, T4, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); return factory.apply(v1, v2, v3, v4); });
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, Fn5<T1, T2, T3, T4, T5, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v)); c5.encode(buf, g5.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); return factory.apply(v1, v2, v3, v4, v5); });
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, Fn6<T1, T2, T3, T4, T5, T6, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v)); c5.encode(buf, g5.apply(v)); c6.encode(buf, g6.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); return factory.apply(v1, v2, v3, v4, v5, v6); });
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, Fn7<T1, T2, T3, T4, T5, T6, T7, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v)); c5.encode(buf, g5.apply(v)); c6.encode(buf, g6.apply(v)); c7.encode(buf, g7.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); return factory.apply(v1, v2, v3, v4, v5, v6, v7); });
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8, Fn8<T1, T2, T3, T4, T5, T6, T7, T8, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v)); c5.encode(buf, g5.apply(v)); c6.encode(buf, g6.apply(v)); c7.encode(buf, g7.apply(v)); c8.encode(buf, g8.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); T8 v8 = c8.decode(buf); return factory.apply(v1, v2, v3, v4, v5, v6, v7, v8); });
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8, StreamCodec<? super B, T9> c9, Function<C, T9> g9, Fn9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> factory) {
        return of((buf, v) -> { c1.encode(buf, g1.apply(v)); c2.encode(buf, g2.apply(v)); c3.encode(buf, g3.apply(v)); c4.encode(buf, g4.apply(v)); c5.encode(buf, g5.apply(v)); c6.encode(buf, g6.apply(v)); c7.encode(buf, g7.apply(v)); c8.encode(buf, g8.apply(v)); c9.encode(buf, g9.apply(v)); }, buf -> { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); T8 v8 = c8.decode(buf); T9 v9 = c9.decode(buf); return factory.apply(v1, v2, v3, v4, v5, v6, v7, v8, v9); });
    }

    /**
     * These interfaces replace the BiFunction and DataFixerUpper Function3 and higher types that
     * Minecraft's composite methods take; lambdas and method references fit both, but a variable
     * already typed as one of those won't.
     */
    @FunctionalInterface
    interface Fn2<T1, T2, R> { R apply(T1 a1, T2 a2); }

    @FunctionalInterface
    interface Fn3<T1, T2, T3, R> { R apply(T1 a1, T2 a2, T3 a3); }

    @FunctionalInterface
    interface Fn4<T1, T2, T3, T4, R> { R apply(T1 a1, T2 a2, T3 a3, T4 a4); }

    @FunctionalInterface
    interface Fn5<T1, T2, T3, T4, T5, R> { R apply(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5); }

    @FunctionalInterface
    interface Fn6<T1, T2, T3, T4, T5, T6, R> { R apply(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6); }

    @FunctionalInterface
    interface Fn7<T1, T2, T3, T4, T5, T6, T7, R> { R apply(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7); }

    @FunctionalInterface
    interface Fn8<T1, T2, T3, T4, T5, T6, T7, T8, R> { R apply(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8); }

    @FunctionalInterface
    interface Fn9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> { R apply(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8, T9 a9); }

}
