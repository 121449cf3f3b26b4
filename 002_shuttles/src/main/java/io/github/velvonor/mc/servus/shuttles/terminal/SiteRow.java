/*
 * Network row for one remote site, with its state carried as a raw int that remoteState turns back
 * into a RemoteSite.State.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.shuttles.site.RemoteSite;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One known site row: key, display name, state ordinal and trade flag. */
public record SiteRow(String key, String name, int state, boolean trade) {
    /**
     * Keys are capped at 256 characters and names at 64, and longer strings fail while encoding or
     * decoding. State travels as a VAR_INT ordinal, so reordering the RemoteSite.State constants
     * changes how existing values are read.
     */
    public static final StreamCodec<ByteBuf, SiteRow> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), SiteRow::key,
            ByteBufCodecs.stringUtf8(64), SiteRow::name,
            ByteBufCodecs.VAR_INT, SiteRow::state,
            ByteBufCodecs.BOOL, SiteRow::trade,
            SiteRow::new);

    /** Out-of-range ordinals map to UNREACHABLE. */
    public RemoteSite.State remoteState() {
        var all = RemoteSite.State.values();
        // Example: a state of -1, or any value equal to or above the constant count, falls back to
        // UNREACHABLE; values() builds a new array on each call.
        return state >= 0 && state < all.length ? all[state] : RemoteSite.State.UNREACHABLE;
    }
}
