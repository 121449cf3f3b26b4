package io.github.velvonor.mc.servus.foundation.team;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Who owns shared things (channels, anchors): each player is a team of one. */
public final class Teams {
    private Teams() {
    }

    public static UUID teamOf(ServerPlayer player) {
        return player.getUUID();
    }
}
