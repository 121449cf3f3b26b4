package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The heavy rack's screen: every bay of the section in one nine-column grid above the player
 * inventory. Slots that shuttles hold are washed and listed in the tooltip.
 */
public class HeavyRackScreen extends AbstractContainerScreen<HeavyRackMenu> {

    private static final int WIDTH = 176;
    private static final int COLUMNS = 9;

    public HeavyRackScreen(HeavyRackMenu menu, Inventory playerInventory, Component title) {
        // The hotbar ends 58 + 18 pixels below the inventory top, plus a 6-pixel margin.
        super(menu, playerInventory, title, WIDTH, inventoryY(menu) + 82);
    }

    /** The menu puts the player inventory 14 pixels below the last rack row. */
    private static int inventoryY(HeavyRackMenu menu) {
        return 18 + menu.rows() * 18 + 14;
    }

    @Override
    protected void init() {
        super.init();
        inventoryLabelY = inventoryY(menu) - 11;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        PanelPainter.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        PanelPainter.slots(graphics, leftPos, topPos,
                new TerminalLayout.Rect(8, 18, COLUMNS * 18, menu.rows() * 18), COLUMNS, menu.rackSlots());
        int inventoryY = inventoryY(menu);
        // Three inventory rows plus a 4-pixel gap put the hotbar 58 pixels lower.
        PanelPainter.playerInventory(graphics, leftPos, topPos, inventoryY, inventoryY + 58);
    }

    @Override
    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractSlots(graphics, mouseX, mouseY);
        LockOverlay.draw(graphics, menu, menu.locks());
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // A locked slot shows its locks instead of the plain item tooltip.
        if (!LockOverlay.tooltip(graphics, font, hoveredSlot, menu.locks(), mouseX, mouseY)) {
            super.extractTooltip(graphics, mouseX, mouseY);
        }
    }
}
