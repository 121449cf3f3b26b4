/*
 * Holds one channel form at a time: openNew or openEdit load the team, colour, icon and callbacks
 * and build a fresh name box, and close drops that box again. render, mouseClicked, keyPressed and
 * charTyped use the box, so they need the form open. The owning screen supplies the area through
 * setArea, then forwards frames and input; while the icon picker is open it takes clicks, keys and
 * typed characters first. Save is refused while ChannelList reports a name problem; otherwise the
 * form closes and hands the cleaned name, colour and icon id to the SaveAction.
 */
package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.client.ItemPicker;
import io.github.velvonor.mc.servus.foundation.logistics.channel.Channel;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelColours;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelList;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The new/edit form for a channel.
 */
final class ChannelForm {

  private static final int PAD = 6;
  private static final int CELL = 18;
  private static final int SWATCH = 12;
  private static final int BUTTON_WIDTH = 60;
  private static final int BUTTON_HEIGHT = 16;

  /**
   * Text colour of the line that explains a name problem.
   */
  private static final int PROBLEM = 0xFFA02020;

  /**
   * Picks the channel's item icon. Its entries are only filled when it is first opened.
   */
  private final ItemPicker iconPicker = new ItemPicker(
      Component.translatable("gui.servus_foundation.channel.icon_picker"),
      entry -> this.icon = entry.isNone() ? null : entry.id());
  /**
   * Set once the entries are loaded; the picker outlives each open and close, so later openings
   * reuse them.
   */
  private boolean iconEntriesFilled;

  private boolean open;
  private boolean editing;
  /**
   * Passed to the name check only while editing; a new channel passes 0 instead.
   */
  private int editId;
  private UUID team;
  /**
   * An index from 0 to 15 into ChannelColours, and also the index of the highlighted swatch.
   */
  private int colour;
  /**
   * An item id, or null for no icon.
   */
  private String icon;
  private SaveAction onSave;
  private Runnable onClose;
  private EditBox name;
  private int x, y, width, height;

  /**
   * Sets the form's area and the area the icon picker's popup may use.
   */
  void setArea(int panelX, int panelY, int panelWidth, int panelHeight, int areaLeft, int areaTop, int areaWidth, int areaHeight) {
    this.x = panelX;
    this.y = panelY;
    this.width = panelWidth;
    this.height = panelHeight;
    this.iconPicker.setArea(areaLeft, areaTop, areaWidth, areaHeight);
    // The box exists only while the form is open; one made later takes whatever area is current
    // then.
    if (this.name != null) {
      this.name.setPosition(this.x + PAD, this.y + CELL);
    }
  }

  boolean isOpen() {
    return this.open;
  }

  /**
   * Opens to make a new channel for a team.
   */
  void openNew(UUID team, SaveAction onSave, Runnable onClose) {
    // A new channel starts with an empty name, no icon and the first colour the team does not
    // already use.
    this.open(team, false, 0, "", freeColour(team), null, onSave, onClose);
  }

  /**
   * Opens to edit one the team already has.
   */
  void openEdit(Channel channel, SaveAction onSave, Runnable onClose) {
    this.open(
        channel.team(), true, channel.id(), channel.name(), channel.colour(), channel.icon(), onSave, onClose);
  }

  private void open(UUID team, boolean editing, int editId, String text, int colour, String icon, SaveAction onSave, Runnable onClose) {
    this.open = true;
    this.team = team;
    this.editing = editing;
    this.editId = editId;
    this.colour = colour;
    this.icon = icon;
    this.onSave = onSave;
    this.onClose = onClose;

    // Built fresh on each opening, so no text or cursor state carries over from the previous form.
    this.name = new EditBox(
        Minecraft.getInstance().font, this.x + PAD, this.y + CELL, this.width - 2 * PAD, 12,
        Component.translatable("gui.servus_foundation.channel.name"));
    this.name.setHint(Component.translatable("gui.servus_foundation.channel.name"));
    // The same 24 is passed as the argument to the problem message in render.
    this.name.setMaxLength(24);
    this.name.setValue(text);
    this.name.setFocused(true);
  }

  void close() {
    this.open = false;
    this.iconPicker.close();
    this.name = null;
  }

  private void cancel() {
    // The form is closed before onClose runs, so isOpen already reports false inside the callback.
    this.close();
    this.onClose.run();
  }

  private static int freeColour(UUID team) {
    List<Channel> taken = ClientChannels.list().forTeam(team);
    // Tries indexes 1 to 15 in order and never picks 0: if the team uses 1 and 2 it returns 3, and
    // if all fifteen are taken it falls back to 1.
    for (int colour = 1; colour < 16; colour++) {
      int candidate = colour;
      if (taken.stream().noneMatch(channel -> channel.colour() == candidate)) {
        return colour;
      }
    }
    return 1;
  }

  private Optional<ChannelList.NameProblem> problem() {
    // Checked again on every frame and before each save, so the problem line and the Save button
    // follow each keystroke.
    return ClientChannels.list().nameProblem(this.team, this.name.getValue(), this.editing ? this.editId : 0);
  }

  private int swatchX(int index) {
    // Eight swatches to a row: index 11 falls in column 3 of row 1, at x + 6 + 54 and y + 44 + 18.
    return this.x + PAD + index % 8 * CELL;
  }

  // Below the title, the name box and the problem line.
  private int swatchY(int index) {
    return this.y + 44 + index / 8 * CELL;
  }

  private int iconY() {
    // Index 15 sits in the last swatch row, so this places the icon row one cell plus padding
    // below the whole grid.
    return this.swatchY(15) + CELL + PAD;
  }

  private int buttonsY() {
    return this.y + this.height - PAD - BUTTON_HEIGHT;
  }

  private int saveX() {
    return this.x + PAD;
  }

  private int cancelX() {
    return this.x + this.width - PAD - BUTTON_WIDTH;
  }

  private int swatchAt(double mouseX, double mouseY) {
    for (int index = 0; index < 16; index++) {
      if (PopupButtons.over(mouseX, mouseY, this.swatchX(index), this.swatchY(index), CELL, CELL)) {
        return index;
      }
    }
    return -1;
  }

  void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float partialTick) {
    // A popup above us covers whatever it overlaps, so it is not hovered.
    boolean picking = this.iconPicker.isOpen();
    // Moving the pointer to -1, -1 keeps every control under the open picker from drawing as
    // hovered.
    int mx = picking ? -1 : mouseX, my = picking ? -1 : mouseY;

    Component title = Component.translatable(
        this.editing ? "gui.servus_foundation.channel.edit" : "gui.servus_foundation.channel.new");
    graphics.text(font, title, this.x + PAD, this.y + 5, 0xFF404040, false);

    this.name.extractRenderState(graphics, mx, my, partialTick);
    Optional<ChannelList.NameProblem> problem = this.problem();
    // The translation key is the problem's enum name in lower case.
    problem.ifPresent(p -> graphics.text(font,
        Component.translatable(
            "gui.servus_foundation.channel.problem." + p.name().toLowerCase(Locale.ROOT),
            24), this.x + PAD, this.y + 33, PROBLEM, false));

    int hoveredSwatch = this.swatchAt(mx, my);
    for (int index = 0; index < 16; index++) {
      int sx = this.swatchX(index), sy = this.swatchY(index);
      // A white backing marks the chosen colour; the grey hover backing is used only on swatches
      // that are not chosen.
      if (index == this.colour) {
        graphics.fill(sx, sy, sx + CELL - 2, sy + CELL - 2, -1);
      } else if (index == hoveredSwatch) {
        graphics.fill(sx, sy, sx + CELL - 2, sy + CELL - 2, 0xFF707070);
      }
      // Inset by 2 so the backing shows as a frame around the swatch.
      ChannelDisplay.swatch(graphics, sx + 2, sy + 2, SWATCH, ChannelColours.argb(index));
    }

    boolean overIcon = PopupButtons.over(mx, my, this.x + PAD, this.iconY(), this.width - 2 * PAD, CELL);
    PopupButtons.button(graphics, font, this.x + PAD, this.iconY(), this.width - 2 * PAD, CELL, Component.empty(), overIcon, true);
    ItemStack stack = ChannelDisplay.iconOf(this.icon);
    int textX = this.x + PAD + 4;
    // An icon pushes the label 16 pixels to the right.
    if (!stack.isEmpty()) {
      graphics.item(stack, this.x + PAD + 1, this.iconY() + 1);
      textX += 16;
    }
    Component iconLabel = stack.isEmpty()
        ? Component.translatable("gui.servus_foundation.channel.no_icon")
        : Component.translatable("gui.servus_foundation.channel.icon", stack.getHoverName());
    graphics.text(
        font, font.plainSubstrByWidth(iconLabel.getString(), this.x + PAD + this.width - 2 * PAD - 4 - textX), textX,
        this.iconY() + 5, 0xFF202020, false);

    boolean canSave = problem.isEmpty();
    PopupButtons.button(graphics, font, this.saveX(), this.buttonsY(), BUTTON_WIDTH, BUTTON_HEIGHT,
        Component.translatable("gui.servus_foundation.channel.save"),
        PopupButtons.over(mx, my, this.saveX(), this.buttonsY(), BUTTON_WIDTH, BUTTON_HEIGHT), canSave);
    PopupButtons.button(graphics, font, this.cancelX(), this.buttonsY(), BUTTON_WIDTH, BUTTON_HEIGHT,
        Component.translatable("gui.servus_foundation.channel.cancel"),
        PopupButtons.over(mx, my, this.cancelX(), this.buttonsY(), BUTTON_WIDTH, BUTTON_HEIGHT), true);

    // The picker is drawn last so it lies over the form. The swatch tooltip shows only while the
    // picker is closed.
    if (picking) {
      this.iconPicker.renderPopup(graphics, font, mouseX, mouseY, partialTick);
      this.iconPicker.renderTooltip(graphics, font, mouseX, mouseY);
    } else if (hoveredSwatch >= 0) {
      graphics.setTooltipForNextFrame(font,
          Component.translatable("color.minecraft." + ChannelColours.dye(hoveredSwatch)), mouseX, mouseY);
    }
  }

  boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // While the picker is open, clicks go only to it.
    if (this.iconPicker.isOpen()) {
      return this.iconPicker.mouseClicked(event, doubleClick);
    }
    double x = event.x();
    double y = event.y();
    // The name box gets the click first. After it, a click is tried against the swatches, the icon
    // row, Save and Cancel.
    if (this.name.mouseClicked(event, doubleClick)) {
      this.name.setFocused(true);
      return true;
    }
    int swatch = this.swatchAt(x, y);
    if (swatch >= 0) {
      this.colour = swatch;
      return true;
    }
    if (PopupButtons.over(x, y, this.x + PAD, this.iconY(), this.width - 2 * PAD, CELL)) {
      this.openIconPicker();
      return true;
    }
    if (PopupButtons.over(x, y, this.saveX(), this.buttonsY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
      this.save();
      return true;
    }
    if (PopupButtons.over(x, y, this.cancelX(), this.buttonsY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
      this.cancel();
      return true;
    }
    // A click on an empty part of the form is still consumed, so it never reaches what lies behind
    // the form.
    return true;
  }

  private void openIconPicker() {
    if (!this.iconEntriesFilled) {
      List<ItemPicker.Entry> entries = new ArrayList<>(FilterPickerEntries.get());
      // The filter list's None entry is removed and a new one, labelled as no icon, is added
      // instead.
      entries.removeIf(ItemPicker.Entry::isNone); // the filter list's None entry is replaced by one labelled as no icon
      entries.add(ItemPicker.Entry.none(Component.translatable("gui.servus_foundation.channel.no_icon")));
      this.iconPicker.setEntries(entries);
      this.iconEntriesFilled = true;
    }
    // Opens with the current icon's id, or an empty string when there is none.
    this.iconPicker.open(this.icon == null ? "" : this.icon);
  }

  private void save() {
    if (this.problem().isPresent()) {
      return;
    }
    // The saved name is ChannelList.clean of the box's text, not the raw text.
    String cleaned = ChannelList.clean(this.name.getValue());
    SaveAction action = this.onSave;
    // The form is closed before the action runs, so isOpen is already false inside the callback.
    this.close();
    action.save(cleaned, this.colour, this.icon);
  }

  boolean mouseDragged(MouseButtonEvent event) {
    // Drags, releases and scrolls go straight to the picker without checking whether it is open.
    return this.iconPicker.mouseDragged(event.x(), event.y());
  }

  boolean mouseReleased() {
    return this.iconPicker.mouseReleased();
  }

  boolean mouseScrolled(double amount) {
    return this.iconPicker.mouseScrolled(amount);
  }

  boolean keyPressed(KeyEvent event) {
    if (this.iconPicker.isOpen()) {
      return this.iconPicker.keyPressed(event);
    }
    // Escape cancels the form, which also runs onClose.
    if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
      this.cancel();
      return true;
    }
    if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
      // Enter attempts a save; if the name has a problem the form stays open, but the key is still
      // consumed.
      this.save();
      return true;
    }
    // Any other key goes to the name box, and true is returned either way, so the form consumes
    // every key while it is open.
    this.name.keyPressed(event);
    return true;
  }

  boolean charTyped(CharacterEvent event) {
    if (this.iconPicker.isOpen()) {
      return this.iconPicker.charTyped(event);
    }
    this.name.charTyped(event);
    return true;
  }

  /**
   * What Save hands on: the cleaned name, the colour and the icon's item id ({@code null} for none).
   */
  interface SaveAction {

    void save(String name, int colour, String icon);
  }
}
