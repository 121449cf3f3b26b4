/*
 * Defines the three gantry modes, their saved names and how they travel over the network. Saves
 * use the serialized name, while the network sends the ordinal and decodes it through byId.
 * Because of that, the order of the constants is the wire format.
 */
package io.github.velvonor.mc.servus.shuttles.gantry;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** What the gantry does with the fluid it handles. */
public enum GantryMode implements StringRepresentable {
    /**
     * The ordinals STORAGE=0, IMPORT=1 and EXPORT=2 are the network ids, so reordering or
     * inserting constants changes what an id means.
     */
    STORAGE("storage"),
    IMPORT("import"),
    EXPORT("export");

    public static final Codec<GantryMode> CODEC = StringRepresentable.fromEnum(GantryMode::values);
    /**
     * Decoding goes through byId, so an unknown id from the stream becomes STORAGE instead of
     * failing.
     */
    public static final StreamCodec<ByteBuf, GantryMode> STREAM_CODEC = ByteBufCodecs.idMapper(
            GantryMode::byId, Enum::ordinal);

    private final String name;

    GantryMode(String name) {
        this.name = name;
    }

    public static GantryMode byId(int id) {
        GantryMode[] modes = values();
        // Any out-of-range id, such as -1 or 3, falls back to STORAGE.
        return id >= 0 && id < modes.length ? modes[id] : STORAGE;
    }

    /** The mode after this one, wrapping back to storage. */
    public GantryMode next() {
        // From EXPORT, (2 + 1) % 3 = 0, which gives STORAGE.
        return byId((ordinal() + 1) % values().length);
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
