/*
 * Client screen for the shuttle workshop menu, driven by the menu's synced state. Each tick,
 * updateButtons matches widget visibility and activity to that state: whether a shuttle is
 * present, whether a build is running, and whether every step is done. updateBoard then rebuilds
 * the single live puzzle (bolts, wires or weld) whenever the menu's build step changes. Left
 * clicks, and drags while welding, reach that puzzle through onBoard and play, and one
 * ShuttleBuildStepPayload is sent when it reports done. Once all steps are done, the name box and
 * engrave button appear and send an EngraveShuttlePayload; the other buttons pass ids 0 to 5 to
 * MenuButtons.press.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.MenuButtons;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ChannelColours;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.EngraveShuttlePayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleBuild;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleBuildStepPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.BoltBoard;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.HandBuild;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.Spot;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.WeldBoard;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.build.WireBoard;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The workshop GUI: the installed shuttle with its modules, the supplies needed
 * for the next tier, and on the right a panel showing the shuttle and the
 * hand-build puzzles.
 */
public class ShuttleWorkshopScreen extends AbstractContainerScreen<ShuttleWorkshopMenu> {

    /**
     * ARGB colours: the top byte is alpha, so COLOUR_CLOSED (0x80) and COLOUR_SEAM_LATER (0x60)
     * are translucent overlays and the rest are opaque.
     */
    private static final int COLOUR_TEXT = 0xFF404040;
    private static final int COLOUR_MISSING = 0xFFA02020;
    private static final int COLOUR_DONE = 0xFF207020;
    private static final int COLOUR_CLOSED = 0x80373737;
    private static final int COLOUR_BOARD = 0xFF2B2B2B;
    private static final int COLOUR_BOLT_DONE = 0xFF8A8A8A;
    private static final int COLOUR_BOLT_WAITING = 0xFF5A5A40;
    private static final int COLOUR_WELDED = 0xFFFFB030;
    private static final int COLOUR_SEAM = 0xFF805020;
    private static final int COLOUR_SEAM_LATER = 0x60FFFFFF;

    /** Channel dye for each wire index. */
    private static final int[] WIRE_DYES = {0, 1, 2, 3, 4, 5, 6, 9};

    /**
     * Offsets relative to the GUI's left edge for the info column, the supplies sheet and the
     * remove buttons; LINE is the row pitch shared by the info lines, the remove buttons and the
     * sheet rows.
     */
    private static final int INFO_X = 30;
    private static final int SHEET_X = 104;
    private static final int REMOVE_X = 164;
    private static final int LINE = 11;

    /**
     * Right-hand panel geometry: puzzles work in coordinates local to the BOARD_X, BOARD_Y
     * rectangle of BOARD_W by BOARD_H. CONTACT is a wire contact's inset from the board edge, its
     * square size and its click radius.
     */
    private static final int PANEL_X = 180;
    private static final int BOARD_X = 184;
    private static final int BOARD_Y = 18;
    private static final int BOARD_W = 128;
    private static final int BOARD_H = 100;
    private static final float MODEL_SCALE = 5.0F;
    private static final int CONTACT = 6;
    private static final int NAME_Y = 148;
    private static final int ENGRAVE_Y = 164;
    private static final int PANEL_BUTTON_Y = 180;

    private Button removeSpeed;
    private Button removeHandling;
    private Button removeTool;
    private Button buildNow;
    private Button byHand;
    private Button cancel;
    private Button engrave;
    private EditBox name;

    /** The step the local player is working, -1 when no puzzle is up. */
    private int boardStep = -1;
    /** Exactly one of these is live while the player works a step. */
    private BoltBoard bolts;
    private WireBoard wires;
    private WeldBoard weld;
    /** The last step reported complete, so its one packet sends once. */
    private int reported = -1;

    public ShuttleWorkshopScreen(ShuttleWorkshopMenu menu, Inventory inventory, Component title) {
        // The 320 by 204 image holds the slot column on the left and the panel that starts at x
        // 180.
        super(menu, inventory, title, 320, 204);
    }

    @Override
    protected void init() {
        super.init();
        // Places the inventory label just above the inventory grid, which is framed from y 122.
        this.inventoryLabelY = 111;

        // The tier line sits at y 22, so rows start at 31, two pixels above the speed text at 33,
        // which centres each 10 pixel button on its line; the inline y += LINE gives rows 31, 42
        // and 53.
        int y = topPos + 22 + LINE - 2;
        // Ids 0, 1 and 2 remove speed, handling and tool; 3 is build now, 4 by hand, 5 cancel.
        removeSpeed = addRenderableWidget(removeButton(y, 0));
        removeHandling = addRenderableWidget(removeButton(y += LINE, 1));
        removeTool = addRenderableWidget(removeButton(y += LINE, 2));
        buildNow = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.workshop.build_now"), b -> press(3))
                .bounds(leftPos + 120, topPos + 90 - 2, 50, 20).build());
        // byHand and cancel share the same bounds; updateButtons shows byHand only when no build
        // runs and cancel only while one does, so they never show together.
        byHand = addRenderableWidget(panelButton("gui.servus_shuttles.workshop.by_hand", 4));
        cancel = addRenderableWidget(panelButton("gui.servus_shuttles.workshop.cancel", 5));

        name = new EditBox(font, leftPos + BOARD_X, topPos + NAME_Y, BOARD_W, 12,
                Component.translatable("gui.servus_shuttles.workshop.name"));
        name.setMaxLength(20);
        name.setHint(Component.translatable("gui.servus_shuttles.workshop.name_hint"));
        addRenderableWidget(name);
        engrave = addRenderableWidget(Button.builder(
                        Component.translatable("gui.servus_shuttles.workshop.engrave"), b -> sendEngrave())
                .bounds(leftPos + BOARD_X, topPos + ENGRAVE_Y, BOARD_W, 14).build());
        // Must come after every widget exists, since it dereferences them all; it also sets the
        // right state before the first tick.
        updateButtons();
    }

    private Button removeButton(int y, int id) {
        return Button.builder(Component.literal("-"), b -> press(id))
                .bounds(leftPos + REMOVE_X, y, 10, 10).build();
    }

    private Button panelButton(String key, int id) {
        return Button.builder(Component.translatable(key), b -> press(id))
                .bounds(leftPos + BOARD_X, topPos + PANEL_BUTTON_Y, BOARD_W, 20).build();
    }

    private void press(int id) {
        MenuButtons.press(minecraft, menu, id);
    }

    private void sendEngrave() {
        // Same condition that makes the name box visible; the Enter key path reaches here too, so
        // the guard keeps a stray Enter from engraving mid-build. An empty box is still sent as
        // its empty value.
        if (!menu.building() || !done()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new EngraveShuttlePayload(name.getValue()));
        name.setValue("");
        name.setFocused(false);
    }

    /** Whether every build step is finished. */
    private boolean done() {
        return HandBuild.done(menu.buildStep(), menu.steps().size());
    }

    private void updateButtons() {
        var shuttle = menu.shuttle();
        ShuttleModules modules = ShuttleModules.of(shuttle);
        boolean present = !shuttle.isEmpty();
        boolean building = menu.building();

        removeSpeed.visible = present;
        removeHandling.visible = present;
        removeTool.visible = present;
        // Module removal is locked during a build and offered only when a module of that kind is
        // installed.
        removeSpeed.active = !building && modules.speed() > 0;
        removeHandling.active = !building && modules.handling() > 0;
        removeTool.active = !building && modules.tool().isPresent();

        // An empty sheet means no next tier (drawSheet then shows the top tier text), so neither
        // build button appears.
        boolean sheet = present && !menu.sheet().isEmpty();
        buildNow.visible = sheet && !building;
        buildNow.active = menu.canBuild();
        byHand.visible = sheet && !building;
        byHand.active = menu.canBuild();
        cancel.visible = building;

        // Naming comes once all build steps are done.
        boolean naming = building && done();
        name.visible = naming;
        engrave.visible = naming;
        if (!naming) {
            // Dropping focus stops keyPressed from routing keys to a hidden box.
            name.setFocused(false);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Buttons first, then the board, both from the same tick's menu state.
        updateButtons();
        updateBoard();
    }

    /** Sets up the puzzle owed for the current step, and reports it finished. */
    private void updateBoard() {
        // Resetting boardStep to -1 makes onBoard reject input and forces a rebuild even if a
        // later build starts at the same step number.
        if (!menu.building() || done()) {
            boardStep = -1;
            return;
        }
        int step = menu.buildStep();
        // The board is rebuilt only when the step changes, so puzzle progress survives between
        // ticks. The seed comes only from the block position and the step index.
        if (step != boardStep) {
            boardStep = step;
            reported = -1;
            var current = menu.steps().get(step);
            long seed = HandBuild.seed(menu.pos().asLong(), step);
            bolts = null;
            wires = null;
            weld = null;
            switch (current.kind()) {
                case BOLTS -> bolts = new BoltBoard(seed, current.count(), BOARD_W, BOARD_H);
                case WIRES -> wires = new WireBoard(seed, current.count());
                case WELD -> weld = new WeldBoard(seed, current.count(), BOARD_W, BOARD_H);
                // Any other step kind leaves all three boards null, so finished stays false and
                // nothing is reported from here.
                default -> { }
            }
        }
        boolean finished = bolts != null ? bolts.done()
                : wires != null ? wires.done()
                : weld != null && weld.done();
        // done() stays true on every tick until the menu's buildStep moves on, so without the
        // reported guard a packet would go out each tick. For example, step 2 finishes and
        // reported becomes 2; later ticks skip, and when buildStep reads 3 the block above resets
        // reported.
        if (finished && reported != step) {
            reported = step;
            ClientPacketDistributor.sendToServer(new ShuttleBuildStepPayload(step));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Flat light grey fill over the whole image; all frames and panels are drawn on top of it.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);

        // Divider before the right-hand panel.
        graphics.fill(leftPos + PANEL_X - 3, topPos + 4, leftPos + PANEL_X - 2,
                topPos + imageHeight - 4, 0xFF8B8B8B);
        // Each frame is an 18 pixel square drawn one pixel outside the given position: two single
        // slots, a row of six under the supplies label at y 80, then a three by nine grid and a
        // nine wide row.
        slotFrame(graphics, 8, 22);
        slotFrame(graphics, 8, 50);
        for (int i = 0; i < 6; i++) {
            slotFrame(graphics, 8 + i * 18, 90);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slotFrame(graphics, 8 + column * 18, 122 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slotFrame(graphics, 8 + column * 18, 180);
        }

        int boardLeft = leftPos + BOARD_X;
        int boardTop = topPos + BOARD_Y;
        PanelPainter.bordered(graphics, boardLeft, boardTop, BOARD_W, BOARD_H,
                0xFF373737, COLOUR_BOARD);
        var shuttle = menu.shuttle();
        if (!shuttle.isEmpty()) {
            // The shuttle model fills the board first, so the puzzle drawn next lies over it.
            GuiLargeItemRenderState.submit(graphics, shuttle, boardLeft, boardTop,
                    boardLeft + BOARD_W, boardTop + BOARD_H, 80.0F);
        }

        if (menu.building() && !done()) {
            graphics.pose().pushMatrix();
            // Translating to the board origin lets the draw helpers use the same board-local
            // coordinates as the puzzles; the mouse is shifted to match for the wire that follows
            // the cursor.
            graphics.pose().translate(boardLeft, boardTop);
            drawBoard(graphics, mouseX - boardLeft, mouseY - boardTop);
            graphics.pose().popMatrix();
        }
    }

    private void slotFrame(GuiGraphicsExtractor graphics, int slotX, int slotY) {
        PanelPainter.sunken(graphics, leftPos + slotX - 1, topPos + slotY - 1, 18, 18);
    }

    /** The player's puzzle, in board-local space. */
    private void drawBoard(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (bolts != null) {
            drawBolts(graphics);
        } else if (wires != null) {
            drawWires(graphics, mouseX, mouseY);
        } else if (weld != null) {
            drawWeld(graphics);
        }
    }

    private void drawBolts(GuiGraphicsExtractor graphics) {
        // Blink phase flips every 300 ms.
        boolean bright = (Util.getMillis() / 300L) % 2L == 0L;
        var spots = bolts.spots();
        for (int i = 0; i < spots.size(); i++) {
            var spot = spots.get(i);
            // Bolts are taken in order: indices below tightened() are done, the one at tightened()
            // is the next target, drawn larger with a black outline, and the rest wait.
            if (i < bolts.tightened()) {
                dot(graphics, spot, 2, COLOUR_BOLT_DONE);
            } else if (i == bolts.tightened()) {
                dot(graphics, spot, 4, 0xFF000000);
                dot(graphics, spot, 3, bright ? 0xFFFFF060 : 0xFFE0B020);
            } else {
                dot(graphics, spot, 2, COLOUR_BOLT_WAITING);
            }
        }
    }

    private void drawWires(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        var left = wires.left();
        var right = wires.right();
        for (int i = 0; i < left.size(); i++) {
            // A negative result means left contact i has no wire yet; otherwise it is the right
            // contact's index.
            int target = wires.wiredTo(i);
            if (target >= 0) {
                line(graphics, contact(true, i, left.size()), contact(false, target, right.size()),
                        wireColour(left.get(i)));
            }
        }
        // While a left contact is picked, a wire runs from it to the board-local mouse position.
        if (wires.selected() >= 0) {
            line(graphics, contact(true, wires.selected(), left.size()),
                    new Spot(mouseX, mouseY), wireColour(left.get(wires.selected())));
        }
        // Contacts are drawn last so their squares sit above the wires.
        for (int i = 0; i < left.size(); i++) {
            square(graphics, contact(true, i, left.size()), wireColour(left.get(i)),
                    i == wires.selected());
            square(graphics, contact(false, i, right.size()), wireColour(right.get(i)), false);
        }
    }

    private static int wireColour(int wire) {
        // The wire value indexes WIRE_DYES, so only values 0 to 7 are valid; larger ones throw
        // ArrayIndexOutOfBoundsException.
        return ChannelColours.argb(WIRE_DYES[wire]);
    }

    private void drawWeld(GuiGraphicsExtractor graphics) {
        var seams = weld.seams();
        for (int s = 0; s < seams.size(); s++) {
            var points = seams.get(s);
            for (int p = 0; p < points.size(); p++) {
                // Welded points are gold, points of the current seam dark, and points of later
                // seams a faint white.
                int colour = weld.welded(s, p) ? COLOUR_WELDED
                        : s == weld.current() ? COLOUR_SEAM : COLOUR_SEAM_LATER;
                dot(graphics, points.get(p), 1, colour);
            }
        }
    }

    /** Where a contact sits, at the board's edges, spread down them. */
    private static Spot contact(boolean left, int index, int count) {
        // Spreads count contacts evenly down the edge: with count 4 they sit at y 20, 40, 60 and
        // 80, at x 6 on the left and 122 on the right.
        int y = BOARD_H * (index + 1) / (count + 1);
        return new Spot(left ? CONTACT : BOARD_W - CONTACT, y);
    }

    private static void dot(GuiGraphicsExtractor graphics, Spot spot, int radius, int colour) {
        // fill's upper bounds are exclusive, hence the +1: radius 2 gives a 5 by 5 square centred
        // on the spot.
        graphics.fill(spot.x() - radius, spot.y() - radius, spot.x() + radius + 1,
                spot.y() + radius + 1, colour);
    }

    private static void square(GuiGraphicsExtractor graphics, Spot spot, int colour,
                               boolean picked) {
        // With CONTACT 6, half is 3: an 8 by 8 border, white when picked and black otherwise,
        // around a 6 by 6 face in the wire colour.
        int half = CONTACT / 2;
        graphics.fill(spot.x() - half - 1, spot.y() - half - 1, spot.x() + half + 1,
                spot.y() + half + 1, picked ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(spot.x() - half, spot.y() - half, spot.x() + half, spot.y() + half, colour);
    }

    private static void line(GuiGraphicsExtractor graphics, Spot from, Spot to,
                             int colour) {
        // Steps along the longer axis so each step moves at most one pixel on either axis and
        // leaves no gaps; from (6, 20) to (122, 60) that is 116 steps. Equal ends give zero steps
        // and one 2 by 2 dot at the start.
        int steps = Math.max(Math.abs(to.x() - from.x()), Math.abs(to.y() - from.y()));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / steps;
            int x = (int) Math.round(from.x() + (to.x() - from.x()) * t);
            int y = (int) Math.round(from.y() + (to.y() - from.y()) * t);
            graphics.fill(x - 1, y - 1, x + 1, y + 1, colour);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button plays; if no puzzle takes the click, it falls through so slots and
        // widgets still work.
        if (event.button() == 0 && onBoard(event.x(), event.y())
                && play(boardX(event.x()), boardY(event.y()), true)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only welding follows drags; a drag on the board is consumed even when it covers nothing.
        if (event.button() == 0 && weld != null && onBoard(event.x(), event.y())) {
            play(boardX(event.x()), boardY(event.y()), false);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    private int boardX(double mouseX) {
        // Mouse to board-local coordinates; the cast truncates toward zero, which onBoard's range
        // check keeps from mattering.
        return (int) mouseX - leftPos - BOARD_X;
    }

    private int boardY(double mouseY) {
        return (int) mouseY - topPos - BOARD_Y;
    }

    private boolean onBoard(double mouseX, double mouseY) {
        double x = mouseX - leftPos - BOARD_X;
        double y = mouseY - topPos - BOARD_Y;
        // Bounds are half-open, so x runs 0 to 127 and y 0 to 99; boardStep >= 0 also rejects
        // input before updateBoard has built a puzzle.
        return menu.building() && !done() && boardStep >= 0
                && x >= 0.0 && y >= 0.0 && x < BOARD_W && y < BOARD_H;
    }

    /** Sends a click, or a drag while welding. True if a puzzle is up. */
    private boolean play(int x, int y, boolean click) {
        // Bolts and wires act only on clicks, while weld covers on both clicks and drags.
        if (bolts != null) {
            if (click) {
                bolts.click(x, y);
            }
            return true;
        }
        if (wires != null) {
            if (click) {
                clickContact(x, y);
            }
            return true;
        }
        if (weld != null) {
            weld.cover(x, y);
            return true;
        }
        return false;
    }

    private void clickContact(int x, int y) {
        int count = wires.left().size();
        // For each index the left contact is tested before the right and the first hit wins: a
        // left hit picks a wire, a right hit connects the picked one.
        for (int i = 0; i < count; i++) {
            if (contact(true, i, count).near(x, y, CONTACT)) {
                wires.select(i);
                return;
            }
            if (contact(false, i, count).near(x, y, CONTACT)) {
                wires.connect(i);
                return;
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // GLFW codes: 256 is Escape, which always reaches the screen so it can still close; 257
        // and 335 are Enter and keypad Enter.
        if (keyCode != 256 && name.visible && name.isFocused()) {
            // Enter engraves; other keys stay in the box instead of reaching the screen.
            if (keyCode == 257 || keyCode == 335) {
                sendEngrave();
                return true;
            }
            // canConsumeInput swallows keys the box did not use, so the inventory key does not
            // close the screen while typing.
            if (name.keyPressed(event) || name.canConsumeInput()) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        // Labels use GUI-relative coordinates; the "+" sits inside the second slot frame at (8,
        // 50).
        graphics.text(font, "+", 13, 54, 0xFF707070, false);
        graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.supplies"),
                8, 80, COLOUR_TEXT, false);
        drawPanelLabels(graphics);

        var shuttle = menu.shuttle();
        if (shuttle.isEmpty()) {
            // With no shuttle, that second slot is greyed over and a hint replaces the info
            // column.
            graphics.fill(8, 50, 24, 66, COLOUR_CLOSED);
            graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.hint"),
                    INFO_X, 26, COLOUR_TEXT, false);
            return;
        }
        int tier = ShuttleItem.tier(shuttle);
        drawShuttleInfo(graphics, tier, ShuttleModules.of(shuttle));
        drawSheet(graphics, tier);
    }

    private void drawShuttleInfo(GuiGraphicsExtractor graphics, int tier, ShuttleModules modules) {
        // The current tier's stats give the stack count and the maximum for each module kind,
        // shown as installed/max.
        ShuttleTiers.Tier stats = menu.tiers().tier(tier);
        int y = 22;
        graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.tier", tier,
                stats.stacks()), INFO_X, y, COLOUR_TEXT, false);
        y += LINE;
        graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.speed",
                modules.speed(), stats.max(ShuttleTiers.Kind.SPEED)), INFO_X, y, COLOUR_TEXT, false);
        y += LINE;
        graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.handling",
                modules.handling(), stats.max(ShuttleTiers.Kind.HANDLING)), INFO_X, y, COLOUR_TEXT, false);
        y += LINE;
        Component tool = modules.tool()
                .map(item -> Component.translatable(item.getDescriptionId()))
                .orElse(Component.translatable("gui.servus_shuttles.workshop.no_tool"));
        // The tool line is cut to 70 pixels so it ends before the sheet column at x 104.
        graphics.text(font, font.plainSubstrByWidth(Component.translatable(
                "gui.servus_shuttles.workshop.tool", tool).getString(), 70), INFO_X, y, COLOUR_TEXT, false);
    }

    private void drawPanelLabels(GuiGraphicsExtractor graphics) {
        var shuttle = menu.shuttle();
        // The title line at y 6 shows the name prompt once all steps are done, "step n of m"
        // (1-based) during a build, or the shuttle's name otherwise; the step hint goes at y 122,
        // just under the board's bottom at 118.
        if (menu.building()) {
            var steps = menu.steps();
            int step = menu.buildStep();
            if (done()) {
                graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.name"),
                        BOARD_X, 6, COLOUR_TEXT, false);
            } else if (step < steps.size()) {
                graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.step",
                        step + 1, steps.size()), BOARD_X, 6, COLOUR_TEXT, false);
                Component hint = Component.translatable("gui.servus_shuttles.workshop.step."
                        + steps.get(step).kind().id());
                graphics.text(font, font.plainSubstrByWidth(hint.getString(), BOARD_W),
                        BOARD_X, 122, COLOUR_TEXT, false);
            }
        } else if (!shuttle.isEmpty()) {
            graphics.text(font, font.plainSubstrByWidth(shuttle.getHoverName().getString(), BOARD_W),
                    BOARD_X, 6, COLOUR_TEXT, false);
        }
        // The plate line is hidden while naming, when the name box and engrave button take the
        // panel.
        if (!shuttle.isEmpty() && !(menu.building() && done())) {
            ShuttleItem.plate(shuttle).ifPresent(plate -> graphics.text(font,
                    font.plainSubstrByWidth(Component.translatable(
                            "gui.servus_shuttles.workshop.plate", plate).getString(), BOARD_W),
                    BOARD_X, 134, COLOUR_TEXT, false));
        }
    }

    private void drawSheet(GuiGraphicsExtractor graphics, int tier) {
        List<ShuttleTiers.Supply> sheet = menu.sheet();
        int y = 22;
        if (sheet.isEmpty()) {
            graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.top_tier"),
                    SHEET_X, y, COLOUR_TEXT, false);
            return;
        }
        graphics.text(font, Component.translatable("gui.servus_shuttles.workshop.next", tier + 1),
                SHEET_X, y, COLOUR_TEXT, false);
        // Rows start at y 33 and stop once y passes 68, so at most four needs show (33, 44, 55,
        // 66), keeping clear of the supplies label at 80.
        for (var need : ShuttleBuild.needs(sheet).entrySet()) {
            y += LINE;
            if (y > 68) {
                break;
            }
            // Each need is keyed by an item id string, parsed and looked up to get an icon.
            var icon = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(need.getKey())));
            // The count shown is capped at the need: 70 supplied against 64 reads "64/64" in the
            // done colour.
            int have = Math.min(menu.supplied(need.getKey()), need.getValue());
            graphics.pose().pushMatrix();
            graphics.pose().translate(SHEET_X, y - 1);
            // Scales the 16 pixel icon to about 10 pixels so it fits one LINE row.
            graphics.pose().scale(0.6F, 0.6F);
            graphics.item(icon, 0, 0);
            graphics.pose().popMatrix();
            graphics.text(font, have + "/" + need.getValue(), SHEET_X + 12, y,
                    have >= need.getValue() ? COLOUR_DONE : COLOUR_MISSING, false);
        }
    }
}
