// Stand-in for Minecraft's AbstractWidget: only what Servus calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
  protected int width;
  protected int height;
  private int x;
  private int y;
  private Component message;
  private Tooltip tooltip;
  private boolean focused;
  protected boolean isHovered;
  public boolean active = true;
  public boolean visible = true;

  protected AbstractWidget(int x, int y, int width, int height, Component message) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.message = message;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    if (!visible) return;
    isHovered = isMouseOver(mouseX, mouseY);
    extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
  }

  protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

  protected abstract void updateWidgetNarration(NarrationElementOutput output);

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
    // Unlike Minecraft, no click sound plays before onClick.
    onClick(event, doubleClick);
    return true;
  }

  public void onClick(MouseButtonEvent event, boolean doubleClick) {}

  @Override
  public boolean isMouseOver(double mouseX, double mouseY) {
    return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
  }

  public boolean isHovered() {
    return isHovered;
  }

  public boolean isActive() {
    return visible && active;
  }

  @Override
  public void setFocused(boolean focused) {
    this.focused = focused;
  }

  @Override
  public boolean isFocused() {
    return focused;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public Component getMessage() {
    return message;
  }

  public void setMessage(Component message) {
    this.message = message;
  }

  /**
   * Stored only: this stub never shows it, while Minecraft shows the tooltip when the widget is
   * hovered.
   */
  public void setTooltip(Tooltip tooltip) {
    this.tooltip = tooltip;
  }
}
