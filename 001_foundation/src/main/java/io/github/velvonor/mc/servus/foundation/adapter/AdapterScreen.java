/*
 * Client screen for the adapter menu, drawing a flat panel with a bevelled frame around each menu
 * slot, two buttons that send the level-down and level-up ids, and text labels. The level, stock
 * and profile flag come from the menu's synced data. The machine name and upkeep item are read
 * from the client's copy of the block entity.
 */
package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.client.MenuButtons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The adapter's screen: the matched machine's name (or that no profile matches), the
 * upkeep line with its - / + pair and the level between, and the ghost filter slot with
 * the current stock below. Panel and slot frames are drawn procedurally.
 */
public class AdapterScreen extends AbstractContainerScreen<AdapterMenu> {
    private static final int TEXT = 0xFF404040;
    private static final int PANEL = 0xFFC6C6C6;
    private static final int DARK = 0xFF373737;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SLOT = 0xFF8B8B8B;

    public AdapterScreen(AdapterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
        // The inventory label sits 11 pixels above the first inventory row, at 84 - 11 = 73.
        this.inventoryLabelY = AdapterMenu.INVENTORY_Y - 11;
    }

    @Override
    protected void init() {
        super.init();
        // The buttons start 2 pixels above the ghost slot, so a 20-pixel button spans 38..58 and
        // shares the slot's centre at 48.
        int y = topPos + AdapterMenu.GHOST_Y - 2;
        // The minus button covers x 104..124 and the plus button 148..168, leaving the gap where
        // the level number is centred.
        addRenderableWidget(Button.builder(Component.literal("-"), button -> click(AdapterMenu.BUTTON_LEVEL_DOWN))
                .bounds(leftPos + 104, y, 20, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("+"), button -> click(AdapterMenu.BUTTON_LEVEL_UP))
                .bounds(leftPos + 148, y, 20, 20)
                .build());
    }

    private void click(int id) {
        // The id is one of the two that AdapterMenu.clickMenuButton accepts: 0 lowers the level
        // and 1 raises it, and any other id is refused.
        MenuButtons.press(minecraft, menu, id);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        // The whole panel is filled first, then 1-pixel light top and left edges and dark bottom
        // and right edges are drawn over it for a raised look.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL);
        graphics.fill(x, y, x + imageWidth, y + 1, LIGHT);
        graphics.fill(x, y, x + 1, y + imageHeight, LIGHT);
        graphics.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, DARK);
        graphics.fill(x + imageWidth - 1, y, x + imageWidth, y + imageHeight, DARK);
        for (Slot slot : menu.slots) {
            // Each frame starts one pixel outside the slot's 16x16 item area, making it 18x18. The
            // dark top-left and light bottom-right edges make it look sunken.
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            graphics.fill(sx, sy, sx + 18, sy + 18, SLOT);
            graphics.fill(sx, sy, sx + 17, sy + 1, DARK);
            graphics.fill(sx, sy, sx + 1, sy + 17, DARK);
            graphics.fill(sx + 1, sy + 17, sx + 18, sy + 18, LIGHT);
            graphics.fill(sx + 17, sy + 1, sx + 18, sy + 18, LIGHT);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        var machine = menu.adapter().machineName();
        // The synced profile flag picks the line, so a machine with a name still shows the
        // no-profile text when nothing matches.
        Component line = !menu.hasProfile()
                ? Component.translatable("gui.servus_foundation.machine_adapter.no_profile")
                : Component.translatable("gui.servus_foundation.machine_adapter.machine", machine);
        graphics.text(font, line, 8, 18, TEXT, false);
        graphics.text(font, Component.translatable("gui.servus_foundation.machine_adapter.upkeep"),
                8, 30, TEXT, false);
        String level = Integer.toString(menu.level());
        // The level is centred on x 136 between the buttons; for example, text 12 pixels wide
        // starts at 130.
        graphics.text(font, level, 136 - font.width(level) / 2, 44, TEXT, false);
        // The upkeep stock against the target level, or a note that no upkeep item is set.
        var upkeep = menu.adapter().upkeepItem();
        // The count message gets the stock and then the target level as its two arguments.
        Component count = upkeep.isEmpty()
                ? Component.translatable("gui.servus_foundation.machine_adapter.no_upkeep")
                : Component.translatable("gui.servus_foundation.machine_adapter.count",
                        menu.count(), menu.level());
        graphics.text(font, count, 8, 62, TEXT, false);
    }
}
