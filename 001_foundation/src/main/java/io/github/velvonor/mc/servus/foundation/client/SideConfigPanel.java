package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.block.SideConfigWrench;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideLayer;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.side.SideTank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The side configuration panel left of a machine screen: the six faces laid out as a block net,
 * each a button coloured by its mode. A click cycles the face through the {@code click} callback
 * (the screen sends the menu button); a locked face takes the click but does nothing. With fluids
 * enabled, two tabs above the net switch between the item and the fluid layer.
 */
public final class SideConfigPanel {

  private static final int BUTTON = 14;
  private static final int STEP = 16;
  private static final int PAD = 4;
  private static final int TAB_HEIGHT = 12;
  private static final int WIDTH = PAD * 2 + 3 * STEP - 2;
  private static final int NET_HEIGHT = PAD * 2 + 3 * STEP - 2;
  /** Gap between the panel and the screen it sits beside. */
  private static final int GAP = 2;
  private static final int BORDER = 0xFF373737;
  private static final int FACE = 0xFFC6C6C6;
  private static final int HOVER = 0x60FFFFFF;
  private static final int LOCK = 0xFF202020;

  /** Net position of each face, in {@link RelativeSide} order: column, row. */
  private static final int[][] NET = {
      {1, 1}, // FRONT
      {2, 2}, // BACK
      {0, 1}, // LEFT
      {2, 1}, // RIGHT
      {1, 0}, // TOP
      {1, 2}, // BOTTOM
  };

  private final Function<RelativeSide, SideMode> mode;
  private final Predicate<RelativeSide> locked;
  private final Consumer<RelativeSide> click;

  private ToIntFunction<RelativeSide> fluidValue;
  private List<SideTank> tanks = List.of();
  private Predicate<RelativeSide> fluidLocked;
  private Consumer<RelativeSide> fluidClick;
  private SideLayer layer = SideLayer.ITEMS;
  private int x;
  private int y;

  public SideConfigPanel(Function<RelativeSide, SideMode> mode, Predicate<RelativeSide> locked,
      Consumer<RelativeSide> click) {
    this.mode = mode;
    this.locked = locked;
    this.click = click;
  }

  /** Puts the panel left of a screen whose top-left corner is {@code leftPos}, {@code topPos}. */
  public void placeBeside(int leftPos, int topPos) {
    this.x = leftPos - WIDTH - GAP;
    this.y = topPos;
  }

  /** Adds the fluid layer: a tab beside the item tab, the faces showing {@code value} (0 off, 1 all, n tank n - 2). */
  public void enableFluids(ToIntFunction<RelativeSide> value, List<SideTank> tanks, Predicate<RelativeSide> locked,
      Consumer<RelativeSide> click) {
    this.fluidValue = value;
    this.tanks = tanks;
    this.fluidLocked = locked;
    this.fluidClick = click;
  }

  private boolean hasFluids() {
    return fluidValue != null;
  }

  /** The layer the faces show; the item layer unless fluids are enabled and their tab chosen. */
  private SideLayer shown() {
    return hasFluids() ? layer : SideLayer.ITEMS;
  }

  private int netTop() {
    return hasFluids() ? y + TAB_HEIGHT : y;
  }

  private int buttonX(RelativeSide side) {
    return x + PAD + NET[side.ordinal()][0] * STEP;
  }

  private int buttonY(RelativeSide side) {
    return netTop() + PAD + NET[side.ordinal()][1] * STEP;
  }

  private static boolean over(double mouseX, double mouseY, int left, int top, int width, int height) {
    return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
  }

  private RelativeSide sideAt(double mouseX, double mouseY) {
    for (RelativeSide side : RelativeSide.values()) {
      if (over(mouseX, mouseY, buttonX(side), buttonY(side), BUTTON, BUTTON)) {
        return side;
      }
    }
    return null;
  }

  /** The layer tab under the mouse, or {@code null}. */
  private SideLayer tabAt(double mouseX, double mouseY) {
    if (!hasFluids() || !over(mouseX, mouseY, x, y, WIDTH, TAB_HEIGHT)) {
      return null;
    }
    return mouseX < x + WIDTH / 2 ? SideLayer.ITEMS : SideLayer.FLUIDS;
  }

  private boolean isLocked(RelativeSide side) {
    return shown() == SideLayer.FLUIDS ? fluidLocked.test(side) : locked.test(side);
  }

  private int colour(RelativeSide side) {
    if (shown() == SideLayer.FLUIDS) {
      int value = fluidValue.applyAsInt(side);
      // Off grey, all fluids blue, then one shade per tank.
      return switch (value) {
        case 0 -> 0xFF6B6B6B;
        case 1 -> 0xFF3F76E4;
        default -> (value & 1) == 0 ? 0xFF2FB6C8 : 0xFF8E5BD6;
      };
    }
    return colour(mode.apply(side));
  }

  /** A side mode's colour, shared with the {@link SideMarkerRenderer}. */
  static int colour(SideMode mode) {
    return switch (mode) {
      case AUTO -> 0xFFB0B0B0;
      case INPUT -> 0xFF3F76E4;
      case OUTPUT -> 0xFFE08A2E;
      case BOTH -> 0xFF47A03A;
      case PULL -> 0xFF2FB6C8;
      case PUSH -> 0xFFD6C23A;
      case DISABLED -> 0xFF6B6B6B;
    };
  }

  /** Handles a click on the panel; every click inside it is taken, so nothing behind it reacts. */
  public boolean mouseClicked(double mouseX, double mouseY) {
    SideLayer tab = tabAt(mouseX, mouseY);
    if (tab != null) {
      layer = tab;
      return true;
    }
    RelativeSide side = sideAt(mouseX, mouseY);
    if (side != null) {
      if (!isLocked(side)) {
        (shown() == SideLayer.FLUIDS ? fluidClick : click).accept(side);
      }
      return true;
    }
    return over(mouseX, mouseY, x, y, WIDTH, netTop() - y + NET_HEIGHT);
  }

  public void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
    if (hasFluids()) {
      for (SideLayer tab : SideLayer.values()) {
        int left = tab == SideLayer.ITEMS ? x : x + WIDTH / 2;
        PopupPanel.bordered(graphics, left, y, WIDTH / 2, TAB_HEIGHT + 1, BORDER, tab == layer ? FACE : 0xFF8B8B8B);
        Component name = SideConfigWrench.layerName(tab);
        graphics.text(font, font.plainSubstrByWidth(name.getString(), WIDTH / 2 - 4), left + 2, y + 2, 0xFF404040,
            false);
      }
    }
    PopupPanel.bordered(graphics, x, netTop(), WIDTH, NET_HEIGHT, BORDER, FACE);
    RelativeSide hovered = sideAt(mouseX, mouseY);
    for (RelativeSide side : RelativeSide.values()) {
      int bx = buttonX(side);
      int by = buttonY(side);
      PopupPanel.bordered(graphics, bx, by, BUTTON, BUTTON, BORDER, colour(side));
      if (isLocked(side)) {
        // A locked face shows a dark centre.
        graphics.fill(bx + 5, by + 5, bx + BUTTON - 5, by + BUTTON - 5, LOCK);
      } else if (side == hovered) {
        graphics.fill(bx + 1, by + 1, bx + BUTTON - 1, by + BUTTON - 1, HOVER);
      }
    }
  }

  /** The hovered face's side and mode, plus a fixed note on a locked face; or the hovered tab's name. */
  public void renderTooltip(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
    SideLayer tab = tabAt(mouseX, mouseY);
    if (tab != null) {
      graphics.setTooltipForNextFrame(font,
          Component.translatable("gui.servus_foundation.side_tab", SideConfigWrench.layerName(tab)), mouseX, mouseY);
      return;
    }
    RelativeSide side = sideAt(mouseX, mouseY);
    if (side == null) {
      return;
    }
    List<Component> lines = new ArrayList<>();
    lines.add(shown() == SideLayer.FLUIDS
        ? SideConfigWrench.fluidMessage(side, fluidValue.applyAsInt(side), tanks)
        : SideConfigWrench.message(side, mode.apply(side)));
    if (isLocked(side)) {
      lines.add(Component.translatable("gui.servus_foundation.side_fixed"));
    }
    graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
  }
}
