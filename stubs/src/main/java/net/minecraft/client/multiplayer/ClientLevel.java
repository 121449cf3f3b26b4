// Stand-in for Minecraft's ClientLevel: only what Servus calls.
// A plain client-side Level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
  public ClientLevel(ResourceKey<Level> dimension) {
    super(dimension, true);
  }
}
