/*
 * Draws the ender anchor panel on top of MachineScreen and handles its clicks. Each frame it reads
 * the EnderAnchorMenu's area, energy, upkeep, team numbers and status. The background shows a 5x5
 * minimap of cells the area contains, four shift arrows, a range-display toggle and an energy
 * strip. Labels draw the info lines and an alert whenever the status is not active. A left click
 * on an enabled arrow passes that Shift's ordinal to clickButton. A click on the toggle calls
 * AnchorRangeView.toggle directly instead of going through clickButton.
 */
package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.machine.anchor.AnchorArea;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.menu.EnderAnchorMenu;
import io.github.velvonor.mc.servus.foundation.machine.menu.MachineMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

public class EnderAnchorScreen extends MachineScreen {
	/**
	 * Indexed by the menu's status number, so the order must match the status values; out-of-range
	 * numbers are clamped to the first or last key when drawn.
	 */
	private static final String[] STATUS_KEYS = { "no_power", "active", "team_limit", "ftb_chunks", "no_owner" };

	private static final String KEY = "gui.servus_foundation.ender_anchor.";
	/**
	 * Edge length of each arrow's hit square and sprite, and also the step between sprite states
	 * in the texture.
	 */
	private static final int ARROW = 16;
	/** Shift arrow top-lefts by Shift ordinal: up, down, right and left on screen. */
	private static final int[][] ARROWS = { { 130, 16 }, { 130, 86 }, { 165, 51 }, { 95, 51 } };
	/**
	 * Arrow sprites form a grid from here: the column is the state (idle, hovered, disabled) times
	 * ARROW, and the row is the Shift ordinal times ARROW. For example, a disabled down arrow
	 * (ordinal 1) sits at u=238, v=104.
	 */
	private static final int ARROW_U = 206;
	private static final int ARROW_V = 88;
	/** Top-left of the 5x5 minimap; cells are 10px, the anchor centered. */
	private static final int MAP_X = 113;
	private static final int MAP_Y = 34;
	private static final int CELL = 10;
	/**
	 * Offsets run from -2 to 2, giving 5 cells per side with the anchor at index 2, so cellX(0) =
	 * 113 + 2 * 10 = 133.
	 */
	private static final int MAP_RADIUS = 2;
	private static final int LIT_U = 206;
	/**
	 * The lit-cell sprite and the anchor marker sit side by side on the same texture row.
	 */
	private static final int MARKER_U = 218;
	private static final int CELL_V = 168;

	/** Energy strip at the right edge of the panel. */
	private static final int ENERGY_LEFT = 186;
	private static final int ENERGY_TOP = 17;
	private static final int ENERGY_W = 10;
	private static final int ENERGY_H = 84;
	private static final int ENERGY_U = 206;

	private static final int TOGGLE = 11;
	private static final int TOGGLE_X = 8;
	private static final int TOGGLE_Y = 80;
	/**
	 * The "on" toggle sprite is 12px to the right of this off sprite.
	 */
	private static final int TOGGLE_U = 206;
	private static final int TOGGLE_V = 154;

	private static final int LINE_X = 8;
	private static final int VALUE_X = 46;
	private static final int LINE_END = 92;
	private static final int AREA_Y = 42;
	private static final int UPKEEP_Y = 54;
	private static final int TEAM_Y = 66;
	private static final int STATUS_Y = 104;

	/**
	 * ARGB colours with full alpha, so text is never drawn transparent.
	 */
	private static final int TITLE = 0xFFDCC8FA;
	private static final int LABEL = 0xFFB4A0D2;
	private static final int VALUE = 0xFFF0E6FF;
	private static final int ALERT = 0xFFFF6464;

	public EnderAnchorScreen(MachineMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title, MachineClient.ANCHOR, 204, 212);
	}

	@Override
	protected void init() {
		super.init();
		// Moves the inventory label to fit this panel's layout after the base init has set its
		// default.
		inventoryLabelX = 21;
		inventoryLabelY = 118;
	}

	private EnderAnchorMenu anchorMenu() {
		// The cast only holds when this screen is opened with an EnderAnchorMenu; any other
		// MachineMenu throws ClassCastException here.
		return (EnderAnchorMenu) menu;
	}

	@Override
	protected int energyX() {
		return ENERGY_LEFT;
	}

	@Override
	protected int energyY() {
		return ENERGY_TOP;
	}

	@Override
	protected int energyWidth() {
		return ENERGY_W;
	}

	@Override
	protected int energyHeight() {
		return ENERGY_H;
	}

	/**
	 * An anchor with no level is treated as hidden; otherwise the state lives in AnchorRangeView,
	 * keyed by dimension and block position.
	 */
	private boolean shown() {
		EnderAnchorBlockEntity anchor = anchorMenu().anchor();
		return anchor.getLevel() != null
				&& AnchorRangeView.isShown(anchor.getLevel().dimension(), anchor.getBlockPos());
	}

	/**
	 * Half-open square hit test in panel coordinates. For example, with leftPos 50 the up arrow at
	 * x 130 takes mouse x from 180 up to, but not including, 196.
	 */
	private boolean inside(int x, int y, int size, double mouseX, double mouseY) {
		return mouseX >= this.leftPos + x && mouseX < this.leftPos + x + size
				&& mouseY >= this.topPos + y && mouseY < this.topPos + y + size;
	}

	private void sprite(GuiGraphicsExtractor guiGraphics, int x, int y, int u, int v, int width, int height) {
		// Every panel sprite comes from the layout texture, read as a 256x256 sheet, with
		// positions relative to the panel's top-left.
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, this.layout.texture(), this.leftPos + x, this.topPos + y,
				u, v, width, height, 256, 256);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);

		AnchorArea area = anchorMenu().area();
		for (int cz = -MAP_RADIUS; cz <= MAP_RADIUS; cz++) {
			for (int cx = -MAP_RADIUS; cx <= MAP_RADIUS; cx++) {
				// Each offset is tested against the area with the anchor placed at 0,0, so the lit
				// cells mirror the area around the centre cell.
				if (area.contains(0, 0, cx, cz)) {
					sprite(guiGraphics, cellX(cx), cellY(cz), LIT_U, CELL_V, CELL, CELL);
				}
			}
		}
		// Drawn after the lit cells so the marker stays on top of the centre cell.
		sprite(guiGraphics, cellX(0), cellY(0), MARKER_U, CELL_V, CELL, CELL);

		for (AnchorArea.Shift shift : AnchorArea.Shift.values()) {
			int[] at = ARROWS[shift.ordinal()];
			// A shift the area refuses always shows as disabled, even under the mouse.
			int state = !area.canShift(shift) ? 2 : inside(at[0], at[1], ARROW, mouseX, mouseY) ? 1 : 0;
			sprite(guiGraphics, at[0], at[1], ARROW_U + state * ARROW, ARROW_V + shift.ordinal() * ARROW, ARROW, ARROW);
		}

		sprite(guiGraphics, TOGGLE_X, TOGGLE_Y, TOGGLE_U + (shown() ? 12 : 0), TOGGLE_V, TOGGLE, TOGGLE);
	}

	private static int cellX(int cx) {
		// For example, cx -2 maps to x 113 and cx 2 maps to x 153.
		return MAP_X + (cx + MAP_RADIUS) * CELL;
	}

	private static int cellY(int cz) {
		return MAP_Y + (cz + MAP_RADIUS) * CELL;
	}

	@Override
	protected void extractEnergyBar(GuiGraphicsExtractor guiGraphics) {
		// The fill grows upward. The screen top and the texture v both move down by the empty
		// part, so the sprite slice stays aligned with the bottom; for example, filled 21 draws at
		// y 80 from v 63 with height 21.
		int filled = this.menu.energyScaled(ENERGY_H);
		if (filled > 0) {
			sprite(guiGraphics, ENERGY_LEFT, ENERGY_TOP + ENERGY_H - filled, ENERGY_U, ENERGY_H - filled, ENERGY_W, filled);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		EnderAnchorMenu anchor = anchorMenu();
		guiGraphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, TITLE, false);
		guiGraphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TITLE, false);

		int side = anchor.area().side();
		// Passes the side length as both format arguments.
		info(guiGraphics, "area", Component.translatable(KEY + "area.value", side, side), AREA_Y);
		info(guiGraphics, "upkeep", Component.translatable(KEY + "upkeep.value", anchor.upkeep()), UPKEEP_Y);
		info(guiGraphics, "team", Component.translatable(KEY + "team.value", anchor.teamLoad(), anchor.teamCap()), TEAM_Y);

		// Placed just right of the toggle: x = 8 + 11 + 3 = 22, lowered 2px to sit level with the
		// 11px box.
		guiGraphics.text(this.font, Component.translatable(KEY + "show_range"), LINE_X + TOGGLE + 3, TOGGLE_Y + 2, LABEL, false);

		int status = anchor.status();
		// Status 1 is "active"; every other status is shown as an alert.
		if (status != 1) {
			// A negative status falls to "no_power" and anything above 4 falls to "no_owner".
			String key = STATUS_KEYS[Math.max(0, Math.min(status, STATUS_KEYS.length - 1))];
			// The fit width 188 runs from the left margin to the right edge of the energy strip.
			textFitted(guiGraphics, Component.translatable(KEY + key), LINE_X, STATUS_Y, ENERGY_LEFT + ENERGY_W - LINE_X, ALERT);
		}
	}

	private void info(GuiGraphicsExtractor guiGraphics, String label, Component value, int y) {
		guiGraphics.text(this.font, Component.translatable(KEY + label), LINE_X, y, LABEL, false);
		// Values are fitted into the 46px between the value column and LINE_END.
		textFitted(guiGraphics, value, VALUE_X, y, LINE_END - VALUE_X, VALUE);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		// Only one tooltip shows per frame, checked in this order: toggle, team row, then upkeep
		// row. Each row's hover box starts 1px above the text and is one font line plus 1px tall.
		if (inside(TOGGLE_X, TOGGLE_Y, TOGGLE, mouseX, mouseY)) {
			guiGraphics.setTooltipForNextFrame(this.font, Component.translatable(KEY + "show_range.tooltip"), mouseX, mouseY);
		} else if (isHovering(LINE_X, TEAM_Y - 1, LINE_END - LINE_X, this.font.lineHeight + 1, mouseX, mouseY)) {
			guiGraphics.setTooltipForNextFrame(this.font, Component.translatable(KEY + "team.tooltip"), mouseX, mouseY);
		} else if (isHovering(LINE_X, UPKEEP_Y - 1, LINE_END - LINE_X, this.font.lineHeight + 1, mouseX, mouseY)) {
			guiGraphics.setTooltipForNextFrame(this.font, Component.translatable(KEY + "upkeep.tooltip"), mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button is handled here; other buttons go straight to the base class.
		if (event.button() == 0) {
			AnchorArea area = anchorMenu().area();
			for (AnchorArea.Shift shift : AnchorArea.Shift.values()) {
				int[] at = ARROWS[shift.ordinal()];
				if (inside(at[0], at[1], ARROW, event.x(), event.y())) {
					// A hit on a disabled arrow still consumes the click but sends nothing and
					// plays no sound; the sound plays only when clickButton returns true.
					if (area.canShift(shift) && clickButton(shift.ordinal())) {
						click();
					}
					return true;
				}
			}

			EnderAnchorBlockEntity anchor = anchorMenu().anchor();
			// With no level the toggle click falls through to the base class.
			if (inside(TOGGLE_X, TOGGLE_Y, TOGGLE, event.x(), event.y()) && anchor.getLevel() != null) {
				AnchorRangeView.toggle(anchor.getLevel().dimension(), anchor.getBlockPos());
				click();
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	private static void click() {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
	}
}
