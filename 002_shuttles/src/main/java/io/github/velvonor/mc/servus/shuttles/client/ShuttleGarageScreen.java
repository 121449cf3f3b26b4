/*
 * Draws the garage container panel and turns clicks into menu button presses. init places the
 * recall button and a toggle, and each frame relabels the toggle from the menu's active flag. The
 * background pass lays the texture and a sunken frame around each slot, and the slot and label
 * passes tint stranded and locked slots and print the status and stranded alert. Shuttle state is
 * read from the menu each time; the screen keeps only the toggle reference. The alert's hover box
 * in the tooltip pass must match where the label pass prints it.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * The garage panel: status line, the module slots, and the buttons — recall, and the
 * active/paused toggle. Status and buttons sit above the player inventory's label.
 */
public class ShuttleGarageScreen extends AbstractContainerScreen<ShuttleGarageMenu> {
  /**
   * Sampled from a 256 by 256 sheet; only the top-left 176 by 178 area is drawn as the panel.
   */
  private static final Identifier TEXTURE =
      Identifier.fromNamespaceAndPath("servus_shuttles", "textures/gui/shuttle_garage.png");

  /**
   * Offsets from the panel's top edge: the status line sits 12 pixels above the 14-tall button
   * row, which ends at 78, clear of the inventory label at 85.
   */
  private static final int STATUS_Y = 52;
  private static final int BUTTONS_Y = 64;
  private static final int COLOUR_TEXT = 0xFF40_4040;

  /** Half-transparent orange over a locked slot. */
  private static final int COLOUR_LOCKED = 0x80FF_9A2E;

  /** Colour of the stranded alert line. */
  private static final int COLOUR_ALERT = 0xFFB0_3030;

  /** Dim red over the slot a stranded item waits in. */
  private static final int COLOUR_STRANDED = 0x80B0_3030;

  /** The stranded alert's y, between the title and the slot row. */
  private static final int STRANDED_Y = 18;

  /** Width the stranded alert line is cut to. */
  private static final int LINE_WIDTH = 160;

  /**
   * Kept so the render pass can relabel it; its text starts empty and is set before each frame is
   * drawn.
   */
  private Button toggle;

  public ShuttleGarageScreen(ShuttleGarageMenu menu, Inventory playerInventory, Component title) {
    super(menu, playerInventory, title, 176, 178);
  }

  @Override
  protected void init() {
    super.init();
    // Moves the inventory title down to 85, below the button row.
    inventoryLabelY = 85;
    // Recall passes button index 1 to the menu through MenuButtons and the toggle passes 2, so
    // these indices must match what the menu handles.
    addRenderableWidget(
        Button.builder(
                Component.translatable("gui.servus_shuttles.garage.recall"),
                b -> MenuButtons.press(minecraft, menu, 1))
            .bounds(leftPos + 8, topPos + BUTTONS_Y, 76, 14)
            .build());
    this.toggle =
        addRenderableWidget(
            Button.builder(
                    Component.empty(),
                    b -> MenuButtons.press(minecraft, menu, 2))
                .bounds(leftPos + 92, topPos + BUTTONS_Y, 76, 14)
                .build());
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // Relabelled every frame rather than on click, so the text follows the menu's active flag
    // whenever that flag changes.
    toggle.setMessage(
        Component.translatable(
            menu.isActive()
                ? "gui.servus_shuttles.garage.active"
                : "gui.servus_shuttles.garage.paused"));
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
  }

  @Override
  public void extractBackground(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractBackground(graphics, mouseX, mouseY, partialTick);
    graphics.blit(
        RenderPipelines.GUI_TEXTURED,
        TEXTURE,
        leftPos,
        topPos,
        0,
        0,
        imageWidth,
        imageHeight,
        256,
        256);
    // Each frame is 18 square, one pixel outside the 16-pixel slot at row y 30, so it rings the
    // slot; leftPos and topPos are added because the background pass draws in screen coordinates.
    for (int i = 0; i < menu.capacity(); i++) {
      PanelPainter.sunken(
          graphics, leftPos + menu.slotX(i) - 1, topPos + 30 - 1, 18, 18);
    }
  }

  @Override
  protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    super.extractSlots(graphics, mouseX, mouseY);
    // Runs after super.extractSlots so the red tint lies over the item, and uses panel-local
    // coordinates with no leftPos or topPos.
    for (int i = 0; i < menu.capacity(); i++) {
      if (menu.stranded(i)) {
        int x = menu.slotX(i);
        graphics.fill(
            x, 30, x + 16, 30 + 16, COLOUR_STRANDED);
      }
    }
  }

  @Override
  protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    List<Component> stranded = menu.strandedLines();
    // Panel-local coordinates for the alert's box, x 8 to 167 and y 18 to 26, one nine-pixel text
    // line; a mouse at leftPos+20, topPos+20 gives 12, 20 and hits.
    int x = mouseX - leftPos;
    int y = mouseY - topPos;
    if (!stranded.isEmpty()
        && x >= 8
        && x < 8 + LINE_WIDTH
        && y >= STRANDED_Y
        && y < STRANDED_Y + 9) {
      graphics.setComponentTooltipForNextFrame(font, stranded, mouseX, mouseY);
      // Returning skips the slot tooltip, so the alert wins where the two overlap.
      return;
    }
    super.extractTooltip(graphics, mouseX, mouseY);
  }

  @Override
  protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    super.extractLabels(graphics, mouseX, mouseY);
    int shuttles = menu.garage().shuttleCount();
    // Both keys take three arguments in this order: shuttle count, slot capacity and the menu's
    // out value.
    Component status =
        Component.translatable(
            menu.isActive()
                ? "gui.servus_shuttles.garage.status"
                : "gui.servus_shuttles.garage.status_paused",
            shuttles,
            menu.capacity(),
            menu.out());
    graphics.text(
        font,
        status,
        8,
        STATUS_Y,
        COLOUR_TEXT,
        false);
    List<Component> stranded = menu.strandedLines();
    if (!stranded.isEmpty()) {
      // Only the first line, cut to width; the full list shows as the tooltip.
      graphics.text(
          font,
          Language.getInstance().getVisualOrder(font.substrByWidth(stranded.get(0), LINE_WIDTH)),
          8,
          STRANDED_Y,
          COLOUR_ALERT,
          false);
    }
    // Drawn in the label pass, which comes after the slots, so the tint covers any item in a
    // locked slot.
    for (int i = 0; i < menu.capacity(); i++) {
      if (menu.locked(i)) {
        int x = menu.slotX(i);
        graphics.fill(x, 30, x + 16, 30 + 16,
            COLOUR_LOCKED);
      }
    }
  }
}
