// Stand-in for Minecraft's EditBox: only what Servus calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
  private final Font font;
  private String value = "";
  private int maxLength = 32;
  private int cursor;
  private Predicate<String> filter = Objects::nonNull;
  private Consumer<String> responder;
  private Component hint;
  private boolean bordered = true;
  private int textColor = 0xFFE0E0E0;
  private boolean textShadow = true;

  public EditBox(Font font, int x, int y, int width, int height, Component message) {
    super(x, y, width, height, message);
    this.font = font;
  }

  public void setValue(String text) {
    if (!filter.test(text)) return;
    value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    cursor = value.length();
    changed();
  }

  public String getValue() {
    return value;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
    if (value.length() > maxLength) {
      value = value.substring(0, maxLength);
      cursor = Math.min(cursor, maxLength);
      changed();
    }
  }

  public void setFilter(Predicate<String> filter) {
    this.filter = filter;
  }

  public void setResponder(Consumer<String> responder) {
    this.responder = responder;
  }

  public void setHint(Component hint) {
    this.hint = hint;
  }

  public void setBordered(boolean bordered) {
    this.bordered = bordered;
  }

  public void setTextColor(int color) {
    this.textColor = color;
  }

  public void setTextShadow(boolean shadow) {
    this.textShadow = shadow;
  }

  public boolean canConsumeInput() {
    return visible && isFocused() && active;
  }

  /**
   * Rejects the whole insertion when the result would go past maxLength, while Minecraft's EditBox
   * cuts the inserted text to fit the room left.
   */
  private void insertText(String text) {
    String next = value.substring(0, cursor) + text + value.substring(cursor);
    if (next.length() > maxLength || !filter.test(next)) return;
    value = next;
    cursor += text.length();
    changed();
  }

  private void delete(int from, int to) {
    if (from < 0 || to > value.length() || from >= to) return;
    String next = value.substring(0, from) + value.substring(to);
    if (!filter.test(next)) return;
    value = next;
    cursor = from;
    changed();
  }

  private void changed() {
    if (responder != null) responder.accept(value);
  }

  @Override
  public boolean charTyped(CharacterEvent event) {
    if (!canConsumeInput() || Character.isISOControl(event.codepoint())) return false;
    insertText(Character.toString(event.codepoint()));
    return true;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    if (!canConsumeInput()) return false;
    // Only these six keys are handled: unlike Minecraft's EditBox, there is no selection, no Ctrl
    // word moves or deletes, and no clipboard shortcuts.
    switch (event.key()) {
      case GLFW.GLFW_KEY_BACKSPACE -> delete(cursor - 1, cursor);
      case GLFW.GLFW_KEY_DELETE -> delete(cursor, cursor + 1);
      case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
      case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
      case GLFW.GLFW_KEY_HOME -> cursor = 0;
      case GLFW.GLFW_KEY_END -> cursor = value.length();
      default -> {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    boolean over = visible && isMouseOver(event.x(), event.y());
    if (over) {
      setFocused(true);
      // The cursor goes to the end, not to the clicked character as in Minecraft.
      cursor = value.length();
    }
    return over;
  }

  @Override
  protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    output.add(NarratedElementType.TITLE, getMessage());
  }
}
