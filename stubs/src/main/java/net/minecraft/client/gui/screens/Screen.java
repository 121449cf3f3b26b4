// Stand-in for Minecraft's Screen: only what Servus calls.
// Widgets take input; drawing does nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public abstract class Screen implements Renderable {
  protected final Component title;
  protected final List<GuiEventListener> children = new ArrayList<>();
  protected final List<Renderable> renderables = new ArrayList<>();
  protected Minecraft minecraft;
  protected Font font;
  public int width;
  public int height;
  private GuiEventListener focused;
  private boolean dragging;

  protected Screen(Component title) {
    this.title = title;
  }

  /**
   * Gives only the hover name; Minecraft's version returns the item's full tooltip lines.
   */
  public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
    return List.of(stack.getHoverName());
  }

  public final void init(int width, int height) {
    this.minecraft = Minecraft.getInstance();
    this.font = minecraft.font;
    this.width = width;
    this.height = height;
    rebuildWidgets();
  }

  protected void init() {}

  protected void rebuildWidgets() {
    clearWidgets();
    setFocused(null);
    init();
  }

  protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
    renderables.add(widget);
    children.add(widget);
    return widget;
  }

  protected void clearWidgets() {
    renderables.clear();
    children.clear();
  }

  public void removed() {}

  public void onClose() {
    minecraft.setScreen(null);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    extractBackground(graphics, mouseX, mouseY, partialTick);
    extractContents(graphics, mouseX, mouseY, partialTick);
  }

  public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    for (Renderable renderable : List.copyOf(renderables)) {
      renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
  }

  public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

  public GuiEventListener getFocused() {
    return focused;
  }

  public void setFocused(GuiEventListener listener) {
    if (focused != null && focused != listener) focused.setFocused(false);
    if (listener != null) listener.setFocused(true);
    focused = listener;
  }

  protected void setInitialFocus(GuiEventListener listener) {
    setFocused(listener);
  }

  public void setDragging(boolean dragging) {
    this.dragging = dragging;
  }

  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    for (GuiEventListener child : List.copyOf(children)) {
      if (child.mouseClicked(event, doubleClick)) {
        setFocused(child);
        if (event.button() == 0) setDragging(true);
        return true;
      }
    }
    return false;
  }

  public boolean mouseReleased(MouseButtonEvent event) {
    setDragging(false);
    return focused != null && focused.mouseReleased(event);
  }

  public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
    return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
  }

  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    for (GuiEventListener child : List.copyOf(children)) {
      if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
    }
    return false;
  }

  public boolean keyPressed(KeyEvent event) {
    // Escape always closes here; Minecraft checks shouldCloseOnEsc first and also moves focus with
    // Tab and the arrow keys.
    if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
      onClose();
      return true;
    }
    return focused != null && focused.keyPressed(event);
  }

  public boolean charTyped(CharacterEvent event) {
    return focused != null && focused.charTyped(event);
  }
}
