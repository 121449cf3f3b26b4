// Stand-in for Minecraft's ServerPlayer: only what Servus calls.
// A Player on a server level, with a game mode and an optional connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;

    /**
     * The client information is ignored, while Minecraft applies it to the player's options.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    @Override public GameType gameMode() { return gameMode.getGameModeForPlayer(); }

    public boolean setGameMode(GameType mode) { return gameMode.changeGameModeForPlayer(mode); }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /**
     * Minecraft's chat-visibility check is skipped, and with no connection the message is dropped.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }
}
