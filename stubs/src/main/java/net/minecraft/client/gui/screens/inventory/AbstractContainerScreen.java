// Stand-in for Minecraft's AbstractContainerScreen: only what Servus calls.
// Drawing does nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
  private static final int SLOT_SIZE = 16;

  protected final T menu;
  protected final Component playerInventoryTitle;
  protected int imageWidth;
  protected int imageHeight;
  protected int leftPos;
  protected int topPos;
  protected int titleLabelX = 8;
  protected int titleLabelY = 6;
  protected int inventoryLabelX = 8;
  protected int inventoryLabelY;
  protected Slot hoveredSlot;

  protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth,
      int imageHeight) {
    super(title);
    this.menu = menu;
    this.playerInventoryTitle = Component.translatable("container.inventory");
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.inventoryLabelY = imageHeight - 94;
  }

  @Override
  protected void init() {
    leftPos = (width - imageWidth) / 2;
    topPos = (height - imageHeight) / 2;
  }

  /**
   * Nothing here calls this, while Minecraft's container screen calls it from its per-tick update.
   */
  protected void containerTick() {}

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    extractTooltip(graphics, mouseX, mouseY);
  }

  @Override
  public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractContents(graphics, mouseX, mouseY, partialTick);
    hoveredSlot = slotAt(mouseX, mouseY);
    graphics.pose().pushMatrix();
    graphics.pose().translate(leftPos, topPos);
    extractSlots(graphics, mouseX, mouseY);
    extractLabels(graphics, mouseX, mouseY);
    graphics.pose().popMatrix();
  }

  protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}

  protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
    graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
  }

  protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
      graphics.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
    }
  }

  protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
    double localX = mouseX - leftPos;
    double localY = mouseY - topPos;
    return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
  }

  private Slot slotAt(double mouseX, double mouseY) {
    // Every slot counts here, while Minecraft skips slots that are not active.
    for (Slot slot : menu.slots) {
      if (isHovering(slot.x, slot.y, SLOT_SIZE, SLOT_SIZE, mouseX, mouseY)) return slot;
    }
    return null;
  }

  protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
    return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
  }

  protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
    if (minecraft != null && minecraft.player != null) {
      minecraft.gameMode.handleContainerInput(menu, slotId, button, input, minecraft.player);
    }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    if (super.mouseClicked(event, doubleClick)) return true;
    Slot slot = slotAt(event.x(), event.y());
    if (slot != null) {
      // Every click is sent as PICKUP; Minecraft's screen also handles shift-click quick moves,
      // middle-click cloning, double-click collecting and drag splitting.
      slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
      return true;
    }
    if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
      slotClicked(null, -999, event.button(), ContainerInput.PICKUP);
      return true;
    }
    return false;
  }
}
