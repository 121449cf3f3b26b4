package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.PopupPanel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * How a channel looks: its name (or the translated default name for the built-in one), its colour, and its icon.
 */
final class ChannelDisplay {

  private static final int SWATCH_BORDER = 0xFF202020;

  private ChannelDisplay() {
  }

  /**
   * A null from the list becomes Channel.DEFAULT, so callers never get null.
   */
  static Channel channel(int id) {
    Channel channel = ClientChannels.list().get(id);
    return channel == null ? Channel.DEFAULT : channel;
  }

  static Component name(Channel channel) {
    // Only the built-in channel is translated; every other name is shown as typed.
    return channel.isDefault()
        ? Component.translatable("gui.servus_foundation.channel.default")
        : Component.literal(channel.name());
  }

  /**
   * The item the channel is iconed with, or {@link ItemStack#EMPTY} if it has none.
   */
  static ItemStack icon(Channel channel) {
    return iconOf(channel.icon());
  }

  /**
   * A stack for an item id, or {@link ItemStack#EMPTY} for {@code null} (no icon) or an id we do not know.
   */
  static ItemStack iconOf(String itemId) {
    if (itemId == null) {
      return ItemStack.EMPTY;
    }
    // A malformed id gives null here, and an unregistered one an empty Optional; both end as
    // EMPTY.
    Identifier id = Identifier.tryParse(itemId);
    return id == null
        ? ItemStack.EMPTY
        : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
  }

  /**
   * A small coloured square with a dark border.
   */
  static void swatch(GuiGraphicsExtractor graphics, int x, int y, int size, int argb) {
    // The border takes part of the given size, so the colour fills less than size by size.
    PopupPanel.bordered(graphics, x, y, size, size, SWATCH_BORDER, argb);
  }
}
