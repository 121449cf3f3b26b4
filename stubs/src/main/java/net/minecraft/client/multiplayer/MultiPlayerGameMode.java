// Stand-in for Minecraft's MultiPlayerGameMode: only what Servus calls.
// Container slot and button clicks are queued for the host to read and, on a client joined to a
// server, sent to it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import org.jspecify.annotations.Nullable;

public class MultiPlayerGameMode {
  public record ButtonClick(int containerId, int buttonId) {}

  private final List<ButtonClick> sent = new ArrayList<>();
  private final @Nullable ClientPacketListener connection;

  public MultiPlayerGameMode() {
    this(null);
  }

  public MultiPlayerGameMode(@Nullable ClientPacketListener connection) {
    this.connection = connection;
  }

  public void handleInventoryButtonClick(int containerId, int buttonId) {
    sent.add(new ButtonClick(containerId, buttonId));
    if (connection != null) connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
  }

  /** Clicks the client's menu, as the server will, and sends the click to the server. */
  public void handleContainerInput(AbstractContainerMenu menu, int slotId, int button, ContainerInput input, Player player) {
    menu.clicked(slotId, button, input, player);
    if (connection != null) connection.send(new ServerboundContainerClickPacket(menu.containerId, slotId, button, input));
  }

  public List<ButtonClick> sent() {
    return sent;
  }
}
