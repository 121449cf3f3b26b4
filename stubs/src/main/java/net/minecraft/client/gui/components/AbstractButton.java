// Stand-in for Minecraft's AbstractButton: only what Servus calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
  protected AbstractButton(int x, int y, int width, int height, Component message) {
    super(x, y, width, height, message);
  }

  public abstract void onPress(InputWithModifiers input);

  protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

  @Override
  protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    extractContents(graphics, mouseX, mouseY, partialTick);
  }

  /**
   * Draws nothing here; Minecraft's version blits the button background sprite chosen by the
   * active and hovered state.
   */
  protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {}

  @Override
  public void onClick(MouseButtonEvent event, boolean doubleClick) {
    onPress(event);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    if (!isActive() || !isFocused()) return false;
    int key = event.key();
    if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_KP_ENTER) return false;
    onPress(event);
    return true;
  }

  protected void defaultButtonNarrationText(NarrationElementOutput output) {
    output.add(NarratedElementType.TITLE, getMessage());
  }
}
