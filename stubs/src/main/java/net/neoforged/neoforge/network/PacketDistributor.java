// Stand-in for NeoForge's PacketDistributor: only what Servus calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.jspecify.annotations.Nullable;

/**
 * No network: every payload sent to clients is recorded with its addressee; the host takes them with
 * {@link #takeSent()} and may deliver them through PayloadRegistrar.deliver.
 */
public final class PacketDistributor {
    private static final List<Sent> SENT = new ArrayList<>();

    private PacketDistributor() {
    }

    /** player: one addressee; level/chunk: players tracking that chunk; all null: every player. */
    public record Sent(@Nullable ServerPlayer player, @Nullable ServerLevel level, @Nullable ChunkPos chunk,
            CustomPacketPayload payload) {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        record(new Sent(player, null, null, payload), more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        record(new Sent(null, null, null, payload), more);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        record(new Sent(null, level, chunk, payload), more);
    }

    private static synchronized void record(Sent first, CustomPacketPayload... more) {
        SENT.add(first);
        for (CustomPacketPayload payload : more) SENT.add(new Sent(first.player(), first.level(), first.chunk(), payload));
    }

    public static synchronized List<Sent> takeSent() {
        List<Sent> taken = new ArrayList<>(SENT);
        SENT.clear();
        return taken;
    }
}
