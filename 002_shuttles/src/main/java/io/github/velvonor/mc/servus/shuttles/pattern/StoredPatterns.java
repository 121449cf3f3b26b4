/*
 * Stores a pattern storage's filled slots as slot and pattern pairs, with a codec for saved data
 * and a stream codec for the network. Slots are not range-checked here; the loader filters them.
 * The entry list is copied into an immutable list at construction, so later edits to the source
 * list do not reach a StoredPatterns.
 */
package io.github.velvonor.mc.servus.shuttles.pattern;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Sparse slot→pattern map carried by a Pattern Storage block entity. */
public record StoredPatterns(List<Entry> entries) {
    /**
     * Encodes as a plain list of objects, each with a slot field and a pattern field.
     */
    public static final Codec<StoredPatterns> CODEC = Entry.CODEC.listOf()
            .xmap(StoredPatterns::new, StoredPatterns::entries);

    public static final StreamCodec<RegistryFriendlyByteBuf, StoredPatterns> STREAM_CODEC = Entry.STREAM_CODEC
            .apply(ByteBufCodecs.list())
            .map(StoredPatterns::new, StoredPatterns::entries);

    public StoredPatterns {
        // List.copyOf also rejects a null list and null entries.
        entries = List.copyOf(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public record Entry(int slot, EncodedPattern pattern) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("slot").forGetter(Entry::slot),
                EncodedPattern.CODEC.fieldOf("pattern").forGetter(Entry::pattern)
        ).apply(instance, Entry::new));

        /**
         * Writes the slot as a var-int, then the pattern, and reads them back in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Entry::slot,
                EncodedPattern.STREAM_CODEC,
                Entry::pattern,
                Entry::new
        );
    }
}
