// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what Servus calls.
// Handles a block click and the open menu's slot and button clicks, and sends
// packets through send(), which tests override; on a paired connection they reach the local client.
package net.minecraft.server.network;

import io.netty.channel.ChannelFutureListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import org.jspecify.annotations.Nullable;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    protected final MinecraftServer server;
    public final Connection connection;
    public ServerPlayer player;
    private boolean clientLoaded;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    public void markClientLoaded() { clientLoaded = true; }

    public void send(Packet<?> packet) { send(packet, null); }

    /**
     * The listener is ignored, while Minecraft attaches it to the send.
     */
    public void send(Packet<?> packet, @Nullable ChannelFutureListener listener) { connection.send(packet); }

    @Override
    public void onDisconnect() { server.getPlayerList().remove(player); }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        // Only the container id is checked, while Minecraft also turns away spectators, stale
        // state ids and bad slot numbers before the click.
        if (player.containerMenu.containerId != packet.containerId()) return;
        player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        player.containerMenu.broadcastChanges();
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
            player.containerMenu.broadcastChanges();
        }
    }

    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        if (!clientLoaded) return;
        ServerLevel level = player.level();
        InteractionHand hand = packet.getHand();
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = packet.getHitResult();
        BlockPos pos = hit.getBlockPos();
        if (!level.isLoaded(pos) || player.getEyePosition().distanceToSqr(hit.getLocation()) > square(player.blockInteractionRange() + 1.0)) return;
        // No block updates go back to the client afterwards, unlike Minecraft.
        player.gameMode.useItemOn(player, level, stack, hand, hit);
    }

    private static double square(double value) { return value * value; }
}
