package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.block.RecipeEditorButtons;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The recipe editor popup of a screen whose menu lays a 3x3 ghost grid at
 * {@link RecipeEditorButtons#gridX}/{@link RecipeEditorButtons#gridY} of the popup: the title, the
 * grid frames, an arrow to the previewed result, and the Save, Delete and Cancel buttons in a
 * column on the right (Delete only while an existing recipe is edited).
 */
public final class RecipeEditorPopup {

  /** What a click on the popup hits. */
  public enum Button {
    NONE, SAVE, DELETE, CANCEL
  }

  private static final int WIDTH = 160;
  private static final int HEIGHT = 72;
  private static final int CELL = 18;
  private static final int BUTTON_WIDTH = 46;
  private static final int BUTTON_HEIGHT = 14;
  private static final int BUTTON_STEP = 18;
  private static final int DARK = 0xFF373737;
  private static final int SLOT = 0xFF8B8B8B;
  private static final int TEXT = 0xFF404040;

  private final int popupX;
  private final int popupY;
  private final int areaWidth;
  private final int areaHeight;

  /** A popup at popupX, popupY of a screen areaWidth by areaHeight, which it dims while open. */
  public RecipeEditorPopup(int popupX, int popupY, int areaWidth, int areaHeight) {
    this.popupX = popupX;
    this.popupY = popupY;
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
  }

  private int previewX() {
    return RecipeEditorButtons.gridX(popupX) + 3 * CELL + 14;
  }

  private int previewY() {
    return RecipeEditorButtons.gridY(popupY) + CELL;
  }

  private int buttonX() {
    return popupX + WIDTH - BUTTON_WIDTH - 6;
  }

  private int buttonY(Button button) {
    return RecipeEditorButtons.gridY(popupY) + (button.ordinal() - 1) * BUTTON_STEP;
  }

  private static boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
    return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
  }

  /** The button under the mouse; Delete counts only while {@code editing} an existing recipe. */
  public Button buttonAt(int leftPos, int topPos, double mouseX, double mouseY, boolean editing) {
    for (Button button : Button.values()) {
      if (button == Button.NONE || (button == Button.DELETE && !editing)) {
        continue;
      }
      if (over(mouseX, mouseY, leftPos + buttonX(), topPos + buttonY(button), BUTTON_WIDTH, BUTTON_HEIGHT)) {
        return button;
      }
    }
    return Button.NONE;
  }

  /** Whether the mouse is over the result preview. */
  public boolean previewHovered(int leftPos, int topPos, int mouseX, int mouseY) {
    return over(mouseX, mouseY, leftPos + previewX(), topPos + previewY(), 16, 16);
  }

  public void render(GuiGraphicsExtractor graphics, Font font, int leftPos, int topPos, int mouseX, int mouseY,
      Component title, boolean editing, ItemStack preview, Component save, Component delete, Component cancel) {
    int x = leftPos + popupX;
    int y = topPos + popupY;
    PopupPanel.draw(graphics, leftPos, topPos, areaWidth, areaHeight, x, y, WIDTH, HEIGHT);
    graphics.text(font, title, x + 6, y + 5, TEXT, false);
    int gridX = leftPos + RecipeEditorButtons.gridX(popupX);
    int gridY = topPos + RecipeEditorButtons.gridY(popupY);
    for (int i = 0; i < 9; i++) {
      PopupPanel.bordered(graphics, gridX + (i % 3) * CELL - 1, gridY + (i / 3) * CELL - 1, CELL, CELL, DARK, SLOT);
    }
    // The arrow between the grid and the preview.
    int arrowX = gridX + 3 * CELL + 2;
    int arrowY = topPos + previewY() + 7;
    graphics.fill(arrowX, arrowY, arrowX + 8, arrowY + 2, DARK);
    graphics.fill(arrowX + 6, arrowY - 2, arrowX + 8, arrowY + 4, DARK);
    int px = leftPos + previewX();
    int py = topPos + previewY();
    PopupPanel.bordered(graphics, px - 1, py - 1, CELL, CELL, DARK, preview.isEmpty() ? SLOT : 0xFF60C060);
    if (!preview.isEmpty()) {
      graphics.item(preview, px, py);
      graphics.itemDecorations(font, preview, px, py);
    }
    Button hovered = buttonAt(leftPos, topPos, mouseX, mouseY, editing);
    drawButton(graphics, font, leftPos + buttonX(), topPos + buttonY(Button.SAVE), BUTTON_WIDTH, BUTTON_HEIGHT,
        save.getString(), hovered == Button.SAVE);
    if (editing) {
      drawButton(graphics, font, leftPos + buttonX(), topPos + buttonY(Button.DELETE), BUTTON_WIDTH, BUTTON_HEIGHT,
          delete.getString(), hovered == Button.DELETE);
    }
    drawButton(graphics, font, leftPos + buttonX(), topPos + buttonY(Button.CANCEL), BUTTON_WIDTH, BUTTON_HEIGHT,
        cancel.getString(), hovered == Button.CANCEL);
  }

  /** A bordered button with its label centred, lighter while hovered. */
  public static void drawButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, int h, String label,
      boolean hovered) {
    PopupPanel.bordered(graphics, x, y, w, h, DARK, hovered ? 0xFFDDDDDD : 0xFFA0A0A0);
    String shown = font.plainSubstrByWidth(label, w - 4);
    graphics.text(font, shown, x + (w - font.width(shown)) / 2, y + (h - font.lineHeight) / 2 + 1, TEXT, false);
  }
}
