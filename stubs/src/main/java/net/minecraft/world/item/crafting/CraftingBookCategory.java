// Stand-in for Minecraft's CraftingBookCategory: only what Servus calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import io.netty.buffer.ByteBuf;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    /**
     * Unknown names throw from valueOf here; Minecraft's enum codec gives a parse error.
     */
    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(
            name -> valueOf(name.toUpperCase(Locale.ROOT)), CraftingBookCategory::getSerializedName);
    public static final StreamCodec<ByteBuf, CraftingBookCategory> STREAM_CODEC = StreamCodec.of(
            (buf, category) -> ByteBufCodecs.VAR_INT.encode(buf, category.ordinal()),
            buf -> values()[ByteBufCodecs.VAR_INT.decode(buf)]);

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
