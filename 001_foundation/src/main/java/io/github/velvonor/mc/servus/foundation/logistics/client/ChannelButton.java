/*
 * Draws a fixed-height button for the channel whose id the supplier returns, and passes presses to
 * a callback supplied by the caller. The id is read again on every frame and every narration and
 * looked up through ChannelDisplay, so an unknown id shows the default channel instead of failing.
 */
package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.PopupPanel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A capsule with a part's value on it: a swatch of its colour, then its icon and its name. Used to open the channel picker.
 */
public final class ChannelButton extends AbstractButton {

  public static final int HEIGHT = 18;

  private static final int TEXT = 0xFF202020;
  private static final int DARK = 0xFF373737;

  /**
   * Asked on each use rather than stored, so the button follows the current selection without
   * being rebuilt.
   */
  private final IntSupplier channel;
  private final Runnable onPress;

  public ChannelButton(int x, int y, int width, IntSupplier channel, Runnable onPress) {
    super(x, y, width, HEIGHT, Component.empty());
    this.channel = channel;
    this.onPress = onPress;
  }

  @Override
  public void onPress(InputWithModifiers input) {
    this.onPress.run();
  }

  @Override
  public Component getMessage() {
    return Component.translatable(
        "gui.servus_foundation.channel.button", ChannelDisplay.name(ChannelDisplay.channel(this.channel.getAsInt())));
  }

  @Override
  protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    Minecraft client = Minecraft.getInstance();
    Font font = client.font;
    int left = this.getX(), top = this.getY(), right = left + this.width;

    // Inset one pixel on each side; only the fill changes, turning lighter while the mouse is over
    // it.
    PopupPanel.bordered(graphics, left + 1, top + 1, this.width - 2, HEIGHT - 2, DARK, this.isHovered()
        ? 0xFFDDDDDD
        : 0xFFA0A0A0);
    graphics.fill(left + 1, top + 1, right - 1, top + 2, -1); // the bevelled highlight

    Channel channel = ChannelDisplay.channel(this.channel.getAsInt());
    int x = left + 4;
    ChannelDisplay.swatch(graphics, x, top + 4, 10, channel.argb());
    x += 10 + 4;
    ItemStack icon = ChannelDisplay.icon(channel);
    if (!icon.isEmpty()) {
      graphics.item(icon, x, top + 1);
      x += 16 + 2;
    }
    // The name's width runs from x to the right edge, less 3 of padding, 8 for the arrow and 1
    // gap: a button 120 wide with no icon starts text at 14 and allows 120 - 12 - 14 = 94 pixels.
    String name = font.plainSubstrByWidth(ChannelDisplay.name(channel).getString(), right - 3 - 8 - 1 - x);
    graphics.text(font, name, x, top + 5, TEXT, false);
    // The arrow sits inside the 8 pixels kept free above.
    graphics.text(font, "v", right - 3 - 5, top + 5, TEXT, false);
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    this.defaultButtonNarrationText(narrationElementOutput);
  }
}
