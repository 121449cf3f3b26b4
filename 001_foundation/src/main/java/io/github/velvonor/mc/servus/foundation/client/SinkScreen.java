package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.machine.menu.SinkMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The Sink's screen: buffer slots, tanks, a batch progress bar, chimney-height pips and a fan,
 * all drawn from {@code gui/sink.png}.
 */
public class SinkScreen extends AbstractContainerScreen<SinkMenu> {

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("servus_foundation", "textures/gui/sink.png");

    /** Width and height of the texture sheet. */
    private static final int SHEET = 256;

    // --- The tab at the frame's right edge. ---
    private static final int TAB_U = 176;
    private static final int TAB_HEIGHT = 68;

    // --- Sprites on the sheet. ---
    private static final int SPRITE_V = 200;
    private static final int GATE_SLOT_U = 0;
    private static final int GATE_TANK_U = 18;
    /** Marks the slots the next batch will take. */
    private static final int EMBER_U = 48;
    private static final int PIP_U = 66;
    private static final int PIP_CAP_U = 71;

    /** The fan's two frames, side by side. */
    private static final int FAN_U = 80;

    /** The batch bar's strip on the sheet. */
    private static final int BAR_V = 220;
    /** Width of the batch bar when full. */
    private static final int BAR_FILL = 160;

    /** Number of chimney-height pips. */
    private static final int PIPS = 5;
    private static final int PIP_X = 116;
    private static final int PIP_Y = 4;
    private static final int PIP_WIDTH = 5;
    private static final int PIP_HEIGHT = 8;

    private static final int FAN_X = 158;
    private static final int FAN_Y = 3;
    private static final int FAN_SIZE = 14;

    private static final int TILE = 16;

    private static final int TEXT = 0xFFF0DCC4;
    private static final int DIM = 0xFFB99D88;
    private static final int WARN = 0xFFFF8A6A;

    public SinkScreen(SinkMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 176, 200);
    }

    @Override
    protected void init() {
        super.init();
        // This y is shared by the inventory title and the upgrade-refused warning that replaces
        // it.
        this.inventoryLabelY = 110;
    }

    /** The y position of a tank row inside the frame, in GUI pixels. */
    private static int tankY(int row) {
        return 18 + row * 18;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        blit(graphics, 0, 0, 0, 0, this.imageWidth, this.imageHeight);
        // The 30-wide tab starts at x 172, overlapping the 176-wide frame. hasClickedOutside must
        // test the same rectangle.
        blit(graphics, 172, 18, TAB_U, 0, 30, TAB_HEIGHT);

        // Locked slots are covered; open slots the next batch will take are marked.
        boolean[] marked = menu.nextBatchSlots();
        for (int slot = 0; slot < menu.bufferSlots(); slot++) {
            Slot s = menu.getSlot(slot);
            if (!menu.isSlotOpen(slot)) {
                // The 18x18 gate is drawn one pixel up and left of the 16x16 slot so it also
                // covers the slot border.
                blit(graphics, s.x - 1, s.y - 1, GATE_SLOT_U, SPRITE_V, 18, 18);
            } else if (marked[slot]) {
                blit(graphics, s.x, s.y, EMBER_U, SPRITE_V, TILE, TILE);
            }
        }
        for (int row = 0; row < menu.maxRows(); row++) {
            if (row < menu.openRows()) {
                // drawFluid draws on graphics directly, so this x and y add leftPos and topPos
                // here. x 138 sits one pixel inside the tank gate at 137.
                drawFluid(graphics, this.leftPos + 138, this.topPos + tankY(row),
                        menu.fluid(row), menu.tankCapacity());
            } else {
                // This is the same 30x18 rectangle that tooltipAt hovers for the row.
                blit(graphics, 137, tankY(row) - 1, GATE_TANK_U, SPRITE_V, 30, 18);
            }
        }

        int fillPixels = batchFill();
        if (fillPixels > 0) {
            // The 2-pixel strip at (8, 93) lies inside the 162x4 hover area at (7, 92) in
            // tooltipAt.
            blit(graphics, 8, 93, 0, BAR_V, fillPixels, 2);
        }
        int height = menu.chimneyHeight();
        // At most PIPS pips are drawn, on a 7-pixel pitch (5 wide plus a 2 gap), 35 pixels in all.
        // Only the fifth uses the cap sprite.
        for (int pip = 0; pip < Math.min(height, PIPS); pip++) {
            blit(graphics, PIP_X + pip * (PIP_WIDTH + 2), PIP_Y,
                    pip == PIPS - 1 ? PIP_CAP_U : PIP_U, SPRITE_V, PIP_WIDTH, PIP_HEIGHT);
        }
        blit(graphics, FAN_X, FAN_Y, FAN_U + fanFrame(height) * FAN_SIZE, SPRITE_V, FAN_SIZE, FAN_SIZE);
    }

    /** Blits a region of the sheet at a position relative to the frame. */
    private void blit(GuiGraphicsExtractor graphics, int x, int y, int u, int v, int width, int height) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, this.leftPos + x, this.topPos + y,
                u, v, width, height, SHEET, SHEET);
    }

    /** Pixels of the batch bar that are full, over a 20-tick batch. */
    private int batchFill() {
        int draining = menu.ticksToBatch();
        if (draining == -1) {
            return 0; // No batch pending.
        }
        // Values above 20 clamp to an empty bar and negatives other than -1 to a full one. For
        // example, 5 ticks left gives 15 * 160 / 20 = 120 pixels.
        int charged = 20 - Math.clamp(draining, 0, 20);
        return charged * BAR_FILL / 20;
    }

    /**
     * Which fan frame to show: alternates faster on a taller chimney, and stays on the first
     * frame while the Sink is not active.
     */
    private int fanFrame(int height) {
        if (!menu.active()) {
            return 0;
        }
        // Driven by wall-clock time.
        long frameMillis = Math.max(30L, Math.round(110D / (1D + 0.6D * height)));
        // Modulo 2 picks frame 0 or 1. The frame's u offset is that value times FAN_SIZE.
        return (int) (Util.getMillis() / frameMillis % 2L);
    }

    /** Draws a tank's fluid, tiling its tinted still sprite up to the filled width. */
    private static void drawFluid(GuiGraphicsExtractor graphics, int x, int y, FluidStack fluid, int capacity) {
        int width = 28;
        int height = 16;
        if (fluid.isEmpty() || capacity <= 0) {
            return;
        }
        // The long product avoids int overflow for large amounts. Any nonempty fluid shows at
        // least 1 pixel, at most 28. For example, 500 of 4000 gives 3 pixels.
        int filled = (int) Math.min(width, Math.max(1L, (long) fluid.getAmount() * width / capacity));
        TextureAtlasSprite sprite = FluidSprites.still(fluid);
        int tint = FluidSprites.tint(fluid);
        // 16-wide tiles overshoot the filled width, so the scissor trims the last one. Two tiles
        // cover all 28 pixels.
        graphics.enableScissor(x, y, x + filled, y + height);
        for (int tile = x; tile < x + filled; tile += TILE) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, tile, y, TILE, height, tint);
        }
        graphics.disableScissor();
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT, true);
        Component chimney = Component.translatable("gui.servus_foundation.sink.chimney");
        // Right-aligned to end at x 113, just left of the pips at 116.
        graphics.text(this.font, chimney, 113 - this.font.width(chimney), this.titleLabelY, DIM, true);
        graphics.text(this.font, ratesLine(), 8, 100, TEXT, true);
        if (menu.upgradeJustRefused()) {
            graphics.text(this.font, Component.translatable("gui.servus_foundation.sink.upgrade_refused"),
                    this.inventoryLabelX, this.inventoryLabelY, WARN, true);
        } else {
            graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, DIM, true);
        }
    }

    /** The item, fluid and energy rates on one line, or a single message when all are unlimited. */
    private Component ratesLine() {
        boolean allOpen = menu.itemRate() < 0 && menu.fluidRate() < 0 && menu.energyRate() < 0;
        if (allOpen) {
            return Component.translatable("gui.servus_foundation.sink.all_unlimited");
        }
        return Component.empty()
                .append(rate(menu.itemRate(), "items", false)).append("   ")
                .append(rate(menu.fluidRate(), "fluid", false)).append("   ")
                .append(rate(menu.energyRate(), "energy", false));
    }

    private static Component rate(int rate, String kind, boolean precise) {
        // A negative rate means unlimited.
        if (rate < 0) {
            return Component.translatable("gui.servus_foundation.sink.unlimited");
        }
        String key = "gui.servus_foundation.sink.unit." + kind + (precise ? ".long" : "");
        // %,d groups digits by the default locale.
        return Component.translatable(key, "%,d".formatted(rate));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // No tooltips while carrying an item.
        if (!menu.getCarried().isEmpty()) {
            return;
        }
        List<Component> tooltip = tooltipAt(mouseX, mouseY);
        if (!tooltip.isEmpty()) {
            graphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
        }
    }

    private List<Component> tooltipAt(int mouseX, int mouseY) {
        for (int row = 0; row < menu.maxRows(); row++) {
            // Tanks are checked first and include closed rows, which tankTooltip reports as
            // locked.
            if (isHovering(137, tankY(row) - 1, 30, 18, mouseX, mouseY)) {
                return tankTooltip(row);
            }
        }
        for (int slot = 0; slot < menu.bufferSlots(); slot++) {
            Slot s = menu.getSlot(slot);
            // Only locked buffer slots get a tooltip here; open ones return none from this method.
            if (!menu.isSlotOpen(slot) && isHovering(s.x, s.y, TILE, TILE, mouseX, mouseY)) {
                return List.of(Component.translatable("gui.servus_foundation.sink.locked"));
            }
        }
        for (int i = 0; i < menu.upgradeSlots(); i++) {
            // Upgrade slots are read as the ones directly after the buffer slots in the menu.
            Slot s = menu.getSlot(menu.bufferSlots() + i);
            // Filled upgrade slots are skipped, so only an empty one shows the hint.
            if (!s.hasItem() && isHovering(s.x, s.y, TILE, TILE, mouseX, mouseY)) {
                return List.of(Component.translatable("gui.servus_foundation.sink.upgrade_slot"));
            }
        }
        if (isHovering(7, 92, 162, 4, mouseX, mouseY)) {
            int draining = menu.ticksToBatch();
            return List.of(draining == -1
                    ? Component.translatable("gui.servus_foundation.sink.batch.idle")
                    : Component.translatable("gui.servus_foundation.sink.batch",
                    "%.1f".formatted(draining / 20D)));
        }
        // The width 35 covers all five pips at their 7-pixel pitch, whether lit or not.
        if (isHovering(PIP_X, PIP_Y, 35, PIP_HEIGHT, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.servus_foundation.sink.height", menu.chimneyHeight()),
                    Component.translatable("gui.servus_foundation.sink.taller"));
        }
        // The rates line, spelled out in long form.
        if (isHovering(8, 99, 162, 10, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.servus_foundation.sink.items", rate(menu.itemRate(), "items", true)),
                    Component.translatable("gui.servus_foundation.sink.fluid", rate(menu.fluidRate(), "fluid", true)),
                    Component.translatable("gui.servus_foundation.sink.energy", rate(menu.energyRate(), "energy", true)));
        }
        // An empty list means no tooltip is set for the next frame.
        return List.of();
    }

    /** A tank's contents and amount out of capacity, or "locked" for a closed row. */
    private List<Component> tankTooltip(int row) {
        if (row >= menu.openRows()) {
            return List.of(Component.translatable("gui.servus_foundation.sink.locked"));
        }
        FluidStack fluid = menu.fluid(row);
        Component name = fluid.isEmpty()
                ? Component.translatable("gui.servus_foundation.sink.tank.empty")
                : fluid.getHoverName();
        return List.of(name, Component.translatable("gui.servus_foundation.sink.tank",
                "%,d".formatted(fluid.getAmount()), "%,d".formatted(menu.tankCapacity())));
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop) {
        if (mouseX >= guiLeft + 172 && mouseX < guiLeft + 172 + 30
                && mouseY >= guiTop + 18 && mouseY < guiTop + 18 + TAB_HEIGHT) {
            // The tab lies past the frame's right edge. Without this, a click on it would count as
            // a click outside the screen.
            return false; // the tab is part of this screen
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop);
    }
}
