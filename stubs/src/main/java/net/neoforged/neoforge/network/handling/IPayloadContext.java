// Stand-in for NeoForge's IPayloadContext: only what Servus calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** The host supplies it when it delivers a payload: the sender (to server) or the receiving player (to client). */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
