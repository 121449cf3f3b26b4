package io.github.velvonor.mc.servus.foundation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Sends a menu button press to the server, where the menu's {@code clickMenuButton} handles it. */
public final class MenuButtons {

  private MenuButtons() {}

  /** Sends button {@code id} of {@code menu}; {@code false} when there is no game mode to send through. */
  public static boolean press(Minecraft minecraft, AbstractContainerMenu menu, int id) {
    if (minecraft == null || minecraft.gameMode == null) {
      return false;
    }
    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    return true;
  }
}
