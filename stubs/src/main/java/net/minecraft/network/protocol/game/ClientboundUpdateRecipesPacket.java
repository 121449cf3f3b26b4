// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: only what Servus calls.
// Carries the recipes of the types the mods asked to sync, as NeoForge's recipe sync does on join.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.RecipeHolder;

public record ClientboundUpdateRecipesPacket(List<RecipeHolder<?>> recipes) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateRecipes(this);
    }
}
