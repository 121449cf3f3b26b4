/*
 * Draws a machine container screen whose optional parts (furnace flame, progress arrow, energy
 * bar, fluid gauge, side configuration panel, status line) are switched on by a Layout record.
 * init positions the side panel and fluid gauge relative to leftPos/topPos, so drawing depends on
 * init having run. extractBackground blits the texture and then layers the panel, flame, arrow,
 * gauge and energy bar from menu values. extractRenderState adds tooltips on top, and
 * extractLabels can replace the inventory label with one coloured status line. Clicks reach the
 * side panel first, and the panel turns them into menu button presses through clickButton.
 */
package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.machine.MachineStatus;
import io.github.velvonor.mc.servus.foundation.machine.menu.MachineMenu;
import io.github.velvonor.mc.servus.foundation.side.SideLayer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Baseline screen for Servus machines: flame + arrow, optional FE bar, optional
 * fluid gauge, the side panel, and status line. Layout reads map onto the
 * {@link Layout} flags rather than subclass branching.
 */
public class MachineScreen extends AbstractContainerScreen<MachineMenu> {

  /**
   * The texture is read as a 256x256 sheet and blitted at the screen's image size.
   */
  public record Layout(boolean flame, boolean arrow, boolean energy, boolean fluid,
      boolean sidePanel, boolean statusLine, Identifier texture) {

    public Layout(boolean flame, boolean arrow, boolean energy, boolean fluid, boolean sidePanel, Identifier texture) {
      // Ties statusLine to fluid, so with this constructor the status line appears only on screens
      // that show the fluid gauge.
      this(flame, arrow, energy, fluid, sidePanel, fluid, texture);
    }

    public Layout(boolean flame, boolean arrow, boolean energy, Identifier texture) {
      // No fluid gauge, side panel shown, and, through the constructor above, no status line.
      this(flame, arrow, energy, false, true, texture);
    }

    public static Identifier gui(String namespace, String name) {
      // For example, gui("ns", "mill") yields ns:textures/gui/mill.png.
      return Identifier.fromNamespaceAndPath(namespace, "textures/gui/" + name + ".png");
    }
  }

  private static final Identifier LIT_PROGRESS_SPRITE = Identifier.withDefaultNamespace("container/furnace/lit_progress");
  private static final Identifier BURN_PROGRESS_SPRITE = Identifier.withDefaultNamespace("container/furnace/burn_progress");
  /**
   * Energy and fluid geometry is in GUI-relative pixels; the energy bar is read through
   * overridable accessors so subclasses can move or resize it.
   */
  protected static final int ENERGY_Y = 17;
  protected static final int ENERGY_WIDTH = 12;
  protected static final int ENERGY_HEIGHT = 52;
  protected static final int FLUID_X = 116;
  protected static final int FLUID_Y = 17;
  protected static final int FLUID_WIDTH = 16;
  protected static final int FLUID_HEIGHT = 52;
  /**
   * Opaque ARGB colours; the waiting grey is also used for the title when the status line is on.
   */
  private static final int STATUS_OK = 0xFF3F7F3F;
  private static final int STATUS_MISSING = 0xFFA03030;
  private static final int STATUS_WAITING = 0xFF404040;
  // Gauge overlay: the level at which a waiting machine restarts.
  private static final int RESTART_MARK = 0xFFB0B0B0;
  /**
   * Length in pixels of each restart tick, measured in from the bar's left and right edges.
   */
  private static final int RESTART_MARK_LENGTH = 3;

  private final FluidGauge fluidGauge = new FluidGauge(FLUID_WIDTH, FLUID_HEIGHT);
  /**
   * The panel re-reads side modes and locks from the menu on demand and sends clicks as menu
   * button ids.
   */
  private final SideConfigPanel panel = new SideConfigPanel(
      menu::sideMode,
      side -> menu.machine().sideConfig().isLocked(side),
      side -> clickButton(SideConfigMenus.buttonOf(side)));

  protected final Layout layout;

  public MachineScreen(MachineMenu menu, Inventory playerInventory, Component title, Layout layout) {
    this(menu, playerInventory, title, layout, 176, 166);
  }

  protected MachineScreen(MachineMenu menu, Inventory playerInventory, Component title, Layout layout,
      int imageWidth, int imageHeight) {
    super(menu, playerInventory, title, imageWidth, imageHeight);
    this.layout = layout;
  }

  protected int energyX() {
    return 152;
  }

  protected int energyY() {
    return ENERGY_Y;
  }

  protected int energyWidth() {
    return ENERGY_WIDTH;
  }

  protected int energyHeight() {
    return ENERGY_HEIGHT;
  }

  /** Overridable: whether the side panel is shown. */
  protected boolean showsSidePanel() {
    return layout.sidePanel();
  }

  /** Presses a menu button by id. */
  protected boolean clickButton(int buttonId) {
    return MenuButtons.press(minecraft, menu, buttonId);
  }

  @Override
  protected void init() {
    super.init();
    // With the default height of 166 this gives 72; the status line is drawn at this y.
    inventoryLabelY = imageHeight - 94;
    if (showsSidePanel()) {
      panel.placeBeside(leftPos, topPos);
      // Fluid side rows are added only when the machine has a fluid side configuration.
      if (menu.machine().fluidSides() != null) {
        panel.enableFluids(menu::fluidSide, menu.machine().sideTanks(),
            side -> menu.machine().fluidSides().isLocked(side),
            side -> clickButton(SideConfigMenus.buttonOf(SideLayer.FLUIDS, side)));
      }
    }
    // The gauge is placed even when the layout has no fluid, but it is only drawn and hovered when
    // layout.fluid() is true.
    fluidGauge.place(leftPos + FLUID_X, topPos + FLUID_Y);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    // isHovering takes GUI-relative coordinates and offsets them by leftPos/topPos itself.
    if (layout.energy() && isHovering(energyX(), energyY(), energyWidth(), energyHeight(), mouseX, mouseY)) {
      guiGraphics.setTooltipForNextFrame(font,
          Component.literal(menu.energyStored() + " / " + menu.energyCapacity() + " FE"), mouseX, mouseY);
    }
    if (layout.fluid()) {
      fluidGauge.renderTooltip(guiGraphics, font, menu.fluid(), menu.fluidCapacity(), mouseX, mouseY);
    }
    if (showsSidePanel()) {
      panel.renderTooltip(guiGraphics, font, mouseX, mouseY);
    }
  }

  @Override
  protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
    if (!layout.statusLine()) {
      super.extractLabels(guiGraphics, mouseX, mouseY);
      return;
    }
    // In status-line mode the inventory label is not drawn; its position is reused for the status
    // line.
    guiGraphics.text(font, title, titleLabelX, titleLabelY, STATUS_WAITING, false);
    var line = statusLine();
    if (line != null) {
      // Available width leaves a margin of inventoryLabelX on both sides; for example, 176 wide
      // with a margin of 8 leaves 160 pixels.
      textFitted(guiGraphics, line.text(), inventoryLabelX, inventoryLabelY,
          imageWidth - 2 * inventoryLabelX, line.color());
    }
  }

  private record StatusLine(Component text, int color) {}

  /** The one machine line that matters, in fixed precedence order. */
  private StatusLine statusLine() {
    // A missing source outranks every machine status, but only on fluid layouts.
    if (layout.fluid() && !menu.sourceValid()) {
      return new StatusLine(Component.translatable("gui.servus_foundation.pump.source_missing"), STATUS_MISSING);
    }
    var status = menu.machineStatus();
    return switch (status) {
      // The wording depends on whether the layout shows fluid, and restartLevel fills the message
      // argument.
      case WAITING -> new StatusLine(Component.translatable(
          layout.fluid() ? "gui.servus_foundation.machine.waiting.fluid" : "gui.servus_foundation.machine.waiting.energy",
          menu.restartLevel()), STATUS_WAITING);
      case OUT_OF_FUEL -> new StatusLine(Component.translatable("gui.servus_foundation.machine.out_of_fuel"), STATUS_MISSING);
      case NO_POWER -> new StatusLine(Component.translatable("gui.servus_foundation.machine.no_power"), STATUS_MISSING);
      case RUNNING, IDLE -> runningLine(status);
    };
  }

  private StatusLine runningLine(MachineStatus status) {
    if (layout.fluid()) {
      return new StatusLine(Component.translatable("gui.servus_foundation.pump.source_ok"), STATUS_OK);
    }
    // A non-fluid idle machine returns null, so no status line is drawn at all.
    return status == MachineStatus.RUNNING
        ? new StatusLine(Component.translatable("gui.servus_foundation.machine.running"), STATUS_OK)
        : null;
  }

  /** Marks the restart level with short ticks on both edges of the bar. */
  private void extractRestartMark(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height,
      int capacity) {
    int level = menu.restartLevel();
    // Returns when there is no capacity, which prevents division by zero, or when the level lies
    // on or beyond an end of the bar.
    if (!layout.statusLine() || capacity <= 0 || level <= 0 || level >= capacity) {
      return;
    }
    // The multiplication is done in long so a large level times the height cannot overflow; for
    // example, level 250 of 1000 on height 52 puts the mark 13 pixels up, at y + 39.
    int markY = y + height - (int) ((long) level * height / capacity);
    guiGraphics.fill(x, markY, x + RESTART_MARK_LENGTH, markY + 1, RESTART_MARK);
    guiGraphics.fill(x + width - RESTART_MARK_LENGTH, markY, x + width, markY + 1, RESTART_MARK);
  }

  /** Scales the line down to fit the available width rather than clipping it. */
  protected void textFitted(GuiGraphicsExtractor guiGraphics, Component line, int x, int y, int available, int color) {
    int width = font.width(line);
    // Only shrinks the text, never enlarges it; for example, 200 pixels of text in 160 available
    // gives a scale of 0.8.
    float scale = width > available ? (float) available / width : 1f;
    guiGraphics.pose().pushMatrix();
    // Shifts the shrunk text down by half the lost height so it stays vertically centred in a
    // normal line; at scale 0.8 with a 9-pixel line the shift is 0.9.
    guiGraphics.pose().translate(x, y + (1f - scale) * font.lineHeight / 2f);
    guiGraphics.pose().scale(scale, scale);
    guiGraphics.text(font, line, 0, 0, color, false);
    guiGraphics.pose().popMatrix();
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // A click the panel consumes never reaches the slot handling in the superclass.
    if (showsSidePanel() && panel.mouseClicked(event.x(), event.y())) {
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
    guiGraphics.blit(RenderPipelines.GUI_TEXTURED, layout.texture(), leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
    if (showsSidePanel()) {
      panel.render(guiGraphics, font, mouseX, mouseY);
    }
    if (layout.flame() && menu.isBurning()) {
      // The flame height runs from 1 to 14. The sprite is cut from its bottom and drawn lower by
      // the same amount, so it grows upward; for example, burnScaled 6 gives a flame of 7 drawn at
      // topPos + 43.
      int flame = menu.burnScaled(13) + 1;
      guiGraphics.blitSprite(RenderPipelines.GUI_TEXTURED, LIT_PROGRESS_SPRITE, 14, 14, 0, 14 - flame,
          leftPos + 56, topPos + 36 + 14 - flame, 14, flame);
    }
    if (layout.arrow()) {
      // The arrow width runs from 0 to 24 and is cut from the left; a width of 0 is skipped
      // entirely.
      int arrow = menu.progressScaled(24);
      if (arrow > 0) {
        guiGraphics.blitSprite(RenderPipelines.GUI_TEXTURED, BURN_PROGRESS_SPRITE, 24, 16, 0, 0,
            leftPos + 79, topPos + 34, arrow, 16);
      }
    }
    if (layout.fluid()) {
      fluidGauge.render(guiGraphics, menu.fluid(), menu.fluidCapacity());
      // The mark is drawn after the gauge so it sits on top of the fluid.
      extractRestartMark(guiGraphics, leftPos + FLUID_X, topPos + FLUID_Y, FLUID_WIDTH, FLUID_HEIGHT,
          menu.fluidCapacity());
    }
    if (layout.energy()) {
      extractEnergyBar(guiGraphics);
    }
  }

  protected void extractEnergyBar(GuiGraphicsExtractor guiGraphics) {
    int x = leftPos + energyX();
    int y = topPos + energyY();
    int width = energyWidth();
    int height = energyHeight();
    // A 1-pixel border is drawn one pixel outside the bar, and then the dark interior.
    guiGraphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF373737);
    guiGraphics.fill(x, y, x + width, y + height, 0xFF1E1E1E);
    int energy = menu.energyScaled(height);
    if (energy > 0) {
      // The red fill grows upward from the bar's bottom edge.
      guiGraphics.fill(x, y + height - energy, x + width, y + height, 0xFFD03030);
    }
    // Fluid layouts put the restart mark on the gauge, so each screen draws only one mark.
    if (!layout.fluid()) {
      extractRestartMark(guiGraphics, x, y, width, height, menu.energyCapacity());
    }
  }
}
