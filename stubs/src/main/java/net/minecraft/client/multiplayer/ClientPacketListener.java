// Stand-in for Minecraft's ClientPacketListener: only what Servus calls.
// The local client's end of its connection: sends packets to the server and handles the recipes
// the server syncs.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener implements ClientGamePacketListener {
  private final Connection connection;

  public ClientPacketListener(Connection connection) {
    this.connection = connection;
    connection.setListener(this);
  }

  public Connection getConnection() {
    return connection;
  }

  public void send(Packet<?> packet) {
    connection.send(packet);
  }

  @Override
  public void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
    NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(RecipeMap.create(packet.recipes())));
  }
}
