/*
 * Creates a server-side player on an in-memory connection and makes it click blocks by passing
 * ServerboundUseItemOnPacket objects straight to its game packet listener. Item and block use
 * therefore goes through the server's normal packet handling. The public player overloads all go
 * through the private factory, which wires up the connection, game mode, position and held item.
 * The click methods build a BlockHitResult and send it through the shared private step.
 */
package io.github.velvonor.mc.servus.foundation.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Drives real clicks through vanilla's server-packet handler. */
public final class PlayerClicks {

    private PlayerClicks() {}

    /** A survival player on a throwaway connection, standing near {@code standNear}. */
    public static ServerPlayer player(GameTestHelper ctx, BlockPos standNear, ItemStack held) {
        return player(ctx, standNear, held, GameType.SURVIVAL);
    }

    /**
     * Like the survival overload but with a chosen game mode; chat goes into a list that nothing
     * reads.
     */
    public static ServerPlayer player(GameTestHelper ctx, BlockPos standNear, ItemStack held,
            GameType mode) {
        return player(ctx, standNear, held, mode, new ArrayList<>());
    }

    /** A survival player whose non-overlay system chat messages are collected into {@code chat}. */
    public static ServerPlayer player(GameTestHelper ctx, BlockPos standNear, ItemStack held,
            List<Component> chat) {
        return player(ctx, standNear, held, GameType.SURVIVAL, chat);
    }

    private static ServerPlayer player(GameTestHelper ctx, BlockPos standNear, ItemStack held,
            GameType mode, List<Component> chat) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-click-player"), false);
        ServerPlayer player = new ServerPlayer(ctx.getLevel().getServer(), ctx.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());

        // Binding the connection to an EmbeddedChannel gives it a Netty channel without a socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // The listener is not kept in a variable: its constructor attaches it to the player as
        // player.connection, which the calls below and send depend on.
        new ServerGamePacketListenerImpl(ctx.getLevel().getServer(), connection, player, cookie) {
            @Override
            public void send(Packet<?> packet, @Nullable ChannelFutureListener listener) {
                if (packet instanceof ClientboundSystemChatPacket message && !message.overlay()) {
                    chat.add(message.content());
                }
            }
        };

        player.setGameMode(mode);
        // The player stands two blocks north of the target, centred on the block, so the north
        // face that use clicks is the side nearest the player; a target at absolute x 10, z 20
        // puts the player at (10.5, y, 18.5).
        BlockPos stand = ctx.absolutePos(standNear).north(2);
        player.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0f, 0f);
        player.connection.markClientLoaded();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player;
    }

    /** Clicks the given location on a block's north face. */
    public static void use(GameTestHelper ctx, ServerPlayer player, BlockPos pos, Vec3 location) {
        // Only pos is converted from relative to absolute; location is used as given and must
        // already be in world coordinates.
        send(player, new BlockHitResult(location, Direction.NORTH, ctx.absolutePos(pos), false));
    }

    /** Shorthand: clicks the centre of the block's north face. */
    public static void use(GameTestHelper ctx, ServerPlayer player, BlockPos pos) {
        BlockPos absolute = ctx.absolutePos(pos);
        // Z is the block's own minimum Z, its north edge, so for absolute (10, 64, 20) the click
        // lands at (10.5, 64.5, 20.0).
        use(ctx, player, pos, new Vec3(absolute.getX() + 0.5, absolute.getY() + 0.5, absolute.getZ()));
    }

    /** Uses the block the player sees when looking toward {@code target}; returns the ray hit. */
    public static BlockHitResult lookAndUse(GameTestHelper ctx, ServerPlayer player, Vec3 target) {
        Vec3 eye = player.getEyePosition();
        // The ray always runs from the eyes toward the target for exactly the player's block
        // reach, whatever the target's distance.
        Vec3 end = eye.add(target.subtract(eye).normalize().scale(player.blockInteractionRange()));
        BlockHitResult hit = ctx.getLevel().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A miss sends nothing; callers can tell from the returned hit's type.
        if (hit.getType() == HitResult.Type.BLOCK) {
            send(player, hit);
        }
        return hit;
    }

    private static void send(ServerPlayer player, BlockHitResult hit) {
        player.connection.handleUseItemOn(new ServerboundUseItemOnPacket(
                InteractionHand.MAIN_HAND, hit, 0));
    }
}
