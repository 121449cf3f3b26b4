/*
 * Draws the crafting station's container screen: a textured background, a side-configuration panel
 * placed beside it, a progress bar, a job-output cell and job status text, all read from the menu
 * and the station's client-side job state. The panel gets its modes from the menu and a predicate
 * true only for the front side, and it sends presses through MenuButtons using the button id for
 * each side. Clicks and tooltips go to the panel and the container in turn, and init must run
 * before drawing because it places the panel from leftPos and topPos.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.foundation.client.SideConfigPanel;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.shuttles.menu.CraftingStationMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class CraftingStationScreen
        extends AbstractContainerScreen<CraftingStationMenu> {

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("servus_shuttles", "textures/gui/crafting_station.png");
    /**
     * Side length in pixels of the job-output cell: a 16-pixel item slot plus a 1-pixel margin on
     * each side.
     */
    private static final int CELL = 18;

    private static final int TEXT = 0xFF40_4040;
    private static final int GREEN = 0xFF60_C060;

    /**
     * The field initializer runs after the super constructor, so menu is already set here;
     * minecraft is only read inside the lambda, when a press happens.
     */
    private final SideConfigPanel panel = new SideConfigPanel(
            menu::sideMode,
            side -> side == RelativeSide.FRONT,
            side -> MenuButtons.press(minecraft, menu, SideConfigMenus.buttonOf(side)));

    public CraftingStationScreen(CraftingStationMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 200, 166);
    }

    @Override
    protected void init() {
        super.init();
        inventoryLabelX = 20;
        inventoryLabelY = 73;
        // leftPos and topPos are computed by super.init, so this must follow it; init runs again
        // on resize, which re-places the panel.
        panel.placeBeside(leftPos, topPos);
    }

    /**
     * Uses the same 18-pixel box at offset (72, 17) that extractBackground draws, with half-open
     * bounds, so x = leftPos + 90 is already outside.
     */
    private boolean inJobCell(double mouseX, double mouseY) {
        int x = leftPos + 72;
        int y = topPos + 17;
        return mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ItemStack result = menu.station().clientJobResult();
        // Only one tooltip is set per frame: hovering a filled job cell shows the item and skips
        // the panel's tooltip.
        if (!result.isEmpty() && inJobCell(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, result, mouseX, mouseY);
        } else {
            panel.renderTooltip(graphics, font, mouseX, mouseY);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0.0F, 0.0F,
                imageWidth, imageHeight, 256, 256);
        panel.render(graphics, font, mouseX, mouseY);

        // Progress bar: the filled portion tracks `progress / workTicks`.
        int px = leftPos + 114;
        int py = topPos + 44;
        graphics.fill(px, py, px + 18, py + 2, 0xFF55_5555);
        // The workTicks check avoids dividing by zero.
        if (menu.workTicks() > 0 && menu.progress() > 0) {
            // Integer division: progress 30 of 40 ticks gives 30 * 18 / 40 = 13 pixels, and the
            // min caps the bar at 18 if progress overshoots.
            int filled = Math.min(18, menu.progress() * 18 / menu.workTicks());
            graphics.fill(px, py, px + filled, py + 2, GREEN);
        }

        // Job-output cell: a bordered box with the item drawn at +1 inside.
        int jx = leftPos + 72;
        int jy = topPos + 17;
        graphics.fill(jx, jy, jx + CELL, jy + CELL, 0xFFC6_C6C6);
        ItemStack result = menu.station().clientJobResult();
        PanelPainter.bordered(graphics, jx + 1, jy + 1, 16, 16,
                0xFF37_3737, result.isEmpty() ? 0xFF8B_8B8B : GREEN);
        if (!result.isEmpty()) {
            graphics.item(result, jx + 1, jy + 1);
            graphics.itemDecorations(font, result, jx + 1, jy + 1);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);

        // Job status: idle or items left, plus a warning while waiting for power.
        ItemStack result = menu.station().clientJobResult();
        // Label coordinates are relative to the GUI origin, so this lines up with the job cell's
        // x, and y = 39 sits below the cell, which ends at 17 + 18 = 35.
        int x = 72;
        int y = 39;
        Component text = result.isEmpty()
                ? Component.translatable("gui.servus_shuttles.crafting_station.idle")
                : Component.translatable(
                "gui.servus_shuttles.crafting_station.left",
                menu.station().clientJobLeft());
        graphics.text(font, text, x, y, TEXT, false);
        if (!result.isEmpty() && menu.waitingForPower()) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.crafting_station.no_power"),
                    x, y + 10, 0xFFB7_1C1C, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // If the panel consumes the click, the container never receives it.
        return panel.mouseClicked(event.x(), event.y())
                || super.mouseClicked(event, doubleClick);
    }

}
