// Stand-in for Minecraft's MultiPlayerGameMode: only what Servus calls.
// No server connection: every
// container button click is queued for the host to read.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
  public record ButtonClick(int containerId, int buttonId) {}

  private final List<ButtonClick> sent = new ArrayList<>();

  public void handleInventoryButtonClick(int containerId, int buttonId) {
    sent.add(new ButtonClick(containerId, buttonId));
  }

  public List<ButtonClick> sent() {
    return sent;
  }
}
