package io.github.velvonor.mc.servus.shuttles.gantry;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Pins a gantry tank to a fluid, or releases it. */
public record SetGantryLockPayload(int tank, int kind, Optional<Identifier> fluid)
        implements CustomPacketPayload {

    /** Release the lock. */
    public static final int ANY = 0;
    /** Lock to whatever is in the tank now. */
    public static final int CONTENT = 1;
    /** Lock to a chosen fluid, the message carrying which one. */
    public static final int FLUID = 2;

    /**
     * ANY, CONTENT and FLUID are the kind values sent on the wire, so renumbering them changes
     * what sent messages mean.
     */
    public static final CustomPacketPayload.Type<SetGantryLockPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "set_gantry_lock"));

    /**
     * Fields go out as tank, kind, fluid. kind is a plain VarInt and fluid is an independent
     * optional, so the codec does not tie the presence of fluid to kind.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetGantryLockPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetGantryLockPayload::tank,
            ByteBufCodecs.VAR_INT, SetGantryLockPayload::kind,
            ByteBufCodecs.optional(Identifier.STREAM_CODEC), SetGantryLockPayload::fluid,
            SetGantryLockPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
