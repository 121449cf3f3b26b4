/*
 * Draws the elevator's container screen: a panel, an optional row of upgrade slots with a centred
 * caption, and the player inventory below it, with a help tooltip when the pointer rests on an
 * empty part of the upgrade row. The layout is fixed in panel-relative pixels, and the menu
 * supplies the slot count and positions.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.menu.ElevatorMenu;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The elevator's screen: a captioned row of upgrade slots above the player inventory.
 */
public class ElevatorScreen extends AbstractContainerScreen<ElevatorMenu> {

    private static final int WIDTH = 176;
    private static final int COLOUR_TEXT = 0xFF404040;

    public ElevatorScreen(ElevatorMenu menu, Inventory playerInventory, Component title) {
        // The panel is 156 pixels tall at the fixed width.
        super(menu, playerInventory, title, WIDTH, 156);
    }

    @Override
    protected void init() {
        super.init();
        // Puts the inventory caption at 63, below the upgrade row (30 to 48) and above the player
        // inventory drawn from 74.
        inventoryLabelY = 63;
    }

    /** The upgrade row's rect, relative to the panel. */
    private TerminalLayout.Rect upgradesRow() {
        // Each slot is 18 pixels wide, so for example three slots give a 54-pixel row starting at
        // the first slot's x.
        return new TerminalLayout.Rect(menu.upgradeX(0), 30, menu.upgradeSlots() * 18, 18);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int relX = mouseX - leftPos, relY = mouseY - topPos;
        // Explain the upgrade row when hovering it over an empty slot with nothing carried.
        boolean overRow = upgradesRow().coversRow(relX, relY, 18);
        // The tooltip appears only when nothing is carried and no filled slot is hovered, so it
        // never competes with an item's own tooltip.
        if (menu.getCarried().isEmpty() && overRow && (hoveredSlot == null || !hoveredSlot.hasItem())) {
            graphics.setTooltipForNextFrame(font,
                font.split(Component.translatable("gui.servus_shuttles.elevator.upgrades.tooltip"), 180),
                mouseX, mouseY);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        PanelPainter.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        if (menu.upgradeSlots() > 0) {
            PanelPainter.slots(graphics, leftPos, topPos, upgradesRow(),
                menu.upgradeSlots(), menu.upgradeSlots());
        }
        PanelPainter.playerInventory(graphics, leftPos, topPos, 74, menu.hotbarY());
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        // Caption above the upgrade row, centred.
        Component label = Component.translatable("gui.servus_shuttles.elevator.upgrades");
        // The caption is centred on the panel; for example, a 60-pixel label starts at (176 - 60)
        // / 2 = 58.
        graphics.text(font, label, (imageWidth - font.width(label)) / 2, 19, COLOUR_TEXT, false);
    }
}
