// Stand-in for Minecraft's LocalPlayer: only what Servus calls.
// The client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
  private final GameType gameMode;

  public LocalPlayer(ClientLevel level, GameProfile profile, GameType gameMode) {
    super(level, profile);
    this.gameMode = gameMode;
  }

  @Override
  public GameType gameMode() {
    // Fixed at construction; the game's player mode can change.
    return gameMode;
  }

  @Override
  public boolean isLocalPlayer() {
    return true;
  }
}
