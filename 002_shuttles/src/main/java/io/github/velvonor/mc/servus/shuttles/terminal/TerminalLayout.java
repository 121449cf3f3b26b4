package io.github.velvonor.mc.servus.shuttles.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>The one place that knows where anything sits on a terminal surface.</b>
 *
 * <p>Everything is relative to the surface's top-left (0,0).
 */
public final class TerminalLayout {

    /** One slot cell, drawn and hovered. */
    public static final int CELL = 18;

    /** The storage screen's height ceiling. */
    public static final int MAX_HEIGHT = 266;

    /** A rectangle on the surface; drives rendering and hit-testing alike. */
    public record Rect(int x, int y, int w, int h) {

        public int right() {
            // The right and bottom edges are exclusive. Rect(8, 104, 162, 18) covers x from 8 to
            // 169 and y from 104 to 121.
            return x + w;
        }

        public int bottom() {
            return y + h;
        }

        public boolean contains(int px, int py) {
            // Half-open on both axes, so two cells placed CELL apart never both contain the same
            // pixel.
            return px >= x && py >= y && px < right() && py < bottom();
        }

        /**
         * Whether {@code (px, py)} lands on this row, one pixel wider on either side, from
         * {@code firstY} to the row's bottom.
         */
        public boolean coversRow(int px, int py, int firstY) {
            // For Rect(8, 18, 162, 72), x from 7 to 170 counts. Rows start at firstY rather than
            // y.
            return px >= x - 1 && px < right() + 1 && py >= firstY && py < bottom();
        }

        public boolean overlaps(Rect other) {
            // Strict comparisons mean rectangles that only share an edge do not overlap;
            // (0,0,18,18) and (18,0,18,18) do not.
            return x < other.right() && other.x < right()
                    && y < other.bottom() && other.y < bottom();
        }

        public boolean inside(int width, int height) {
            // Rects with negative x, such as the pop-ups and side buttons, are never inside.
            return x >= 0 && y >= 0 && right() <= width && bottom() <= height;
        }
    }

    /** A named {@link Rect}. */
    public record Area(String name, Rect rect) {
    }

    private TerminalLayout() {
    }

    /** The storage screen. */
    public static final class Storage {

        /** Surface width. */
        public static final int WIDTH = 190;

        /** Surface height at the four-row minimum. */
        public static final int BASE_HEIGHT = 242;

        /** Slots per grid row. */
        public static final int COLUMNS = 9;

        /** The fewest grid rows the screen shows. */
        public static final int BASE_ROWS = 4;

        /**
         * Equal to COLUMNS. The input and output rows are 9 × CELL = 162 wide.
         */
        public static final int ROW_SLOTS = 9;

        /** The message line, spanning the grid and its scrollbar. */
        public static final Rect MESSAGE = new Rect(8, 92, 174, 9);

        /**
         * The 4-pixel gap before INPUT_TAG at x 174 matches the gap between the grid and its
         * scrollbar.
         */
        public static final Rect INPUT = new Rect(8, 104, 162, 18);

        /** The tag beside the input row. */
        public static final Rect INPUT_TAG = new Rect(174, 104, 8, 18);

        public static final Rect OUTPUT = new Rect(8, 126, 162, 18);

        public static final Rect OUTPUT_TAG = new Rect(174, 126, 8, 18);

        /** The inventory label. */
        public static final Rect INVENTORY_LABEL = new Rect(8, 148, 162, 9);

        /** The player's inventory frame. */
        public static final Rect INVENTORY = new Rect(8, 159, 162, 54);

        /** The hotbar frame, just under the inventory. */
        public static final Rect HOTBAR = new Rect(8, 217, 162, 18);

        /** The order pop-up, reaching past both edges of the surface. */
        public static final Rect ORDER_POPUP = new Rect(-23, 40, 236, 90);

        /** The craft dialog, as wide as the order pop-up. */
        public static final Rect CRAFT_POPUP = new Rect(-23, 18, 236, 128);

        // ── The craft dialog's contents, in surface coordinates ──

        /** The craft dialog's title. */
        public static final Rect CRAFT_TITLE = new Rect(-17, CRAFT_POPUP.y() + 6, 224, 9);

        /** The amount stepper. */
        public static final Rect CRAFT_STEPPER = new Rect(58, CRAFT_POPUP.y() + 18, 74, 46);

        /** The item being crafted. */
        public static final Rect CRAFT_ITEM = new Rect(110, CRAFT_POPUP.y() + 33, 16, 16);

        /** The craft dialog's lists. */
        public static final Rect CRAFT_LISTS = new Rect(-17, CRAFT_POPUP.y() + 68, 224, 36);

        /** The width of one list column. */
        public static final int CRAFT_LIST_WIDTH = 72;

        /** The craft dialog's button row. */
        public static final Rect CRAFT_BUTTONS = new Rect(-17, CRAFT_POPUP.y() + 108, 224, 14);

        /** A button's width. */
        public static final int BUTTON = 50;

        /** A wide button's width. */
        public static final int WIDE_BUTTON = 60;

        /** The order pop-up's 3×3 grid. */
        public static final Rect ORDER_GRID = new Rect(36, ORDER_POPUP.y() + 6, 3 * CELL, 3 * CELL);

        /**
         * At y 68, inside the order pop-up's 40–130 span.
         */
        public static final Rect ORDER_ARROW = new Rect(95, ORDER_POPUP.y() + 28, 16, 10);

        public static final Rect ORDER_RESULT = new Rect(116, ORDER_POPUP.y() + 25, 16, 16);

        /** The save button. */
        public static final Rect ORDER_SAVE = new Rect(136, ORDER_POPUP.y() + 24, 18, 18);

        /** The button row beneath the grid. */
        public static final Rect ORDER_BUTTONS = new Rect(-17, ORDER_POPUP.y() + 70, 224, 14);

        /** The buttons in the side column left of the surface. */
        public static final int SIDE_BUTTONS = 5;

        /**
         * This is negative, so the column sits left of the surface and outside inside().
         */
        public static final int SIDE_X = -22;

        public static final int SIDE_SIZE = 18;

        /**
         * Steps of 20 leave a 2-pixel gap between 18-pixel buttons. Five buttons span 4·20 + 18 =
         * 98.
         */
        public static final int SIDE_STEP = CELL + 2;

        /**
         * 194 is 4 pixels past the right edge, the same x layout gives the side craft button.
         */
        public static final int RIGHT_SIDE_X = WIDTH + 4;

        /**
         * The storage screen for a given number of rows: extra rows grow the surface upward.
         * Never below the four-row base.
         */
        public record Layout(int rows, int top, Rect title, Rect craft, Rect search, Rect grid, Rect scrollbar, Rect dialog, List<Rect> side) {

            public int height() {
                // top is zero or negative, so extra rows add height. Six rows give top −36 and
                // height 278.
                return BASE_HEIGHT - top;
            }

            /** Every rectangle on the surface, by name. */
            public List<Area> areas() {
                // The rects below the grid are fixed constants. Only title, craft, search, grid,
                // scrollbar, dialog and side move with top. The list is mutable so side buttons
                // can be appended.
                List<Area> areas = new ArrayList<>(List.of(
                        new Area("title", title), new Area("side craft", craft), new Area("search", search),
                        new Area("grid", grid), new Area("scrollbar", scrollbar),
                        new Area("message", MESSAGE), new Area("input", INPUT), new Area("input tag", INPUT_TAG),
                        new Area("output", OUTPUT), new Area("output tag", OUTPUT_TAG),
                        new Area("inventory label", INVENTORY_LABEL), new Area("inventory", INVENTORY),
                        new Area("hotbar", HOTBAR)));
                for (int i = 0; i < side.size(); i++) {
                    areas.add(new Area("side " + i, side.get(i)));
                }
                return areas;
            }
        }

        /** The order pop-up's own rectangles, by name. */
        public static List<Area> orderAreas() {
            return List.of(
                    new Area("order grid", ORDER_GRID), new Area("order arrow", ORDER_ARROW),
                    new Area("order result", ORDER_RESULT), new Area("order save", ORDER_SAVE),
                    new Area("order buttons", ORDER_BUTTONS));
        }

        /** The craft dialog's own rectangles, by name. */
        public static List<Area> craftAreas() {
            return List.of(
                    new Area("craft title", CRAFT_TITLE), new Area("craft stepper", CRAFT_STEPPER),
                    new Area("craft lists", CRAFT_LISTS), new Area("craft buttons", CRAFT_BUTTONS));
        }

        /** One craft list's column x. */
        public static int craftListX(int column) {
            // The gap between columns is (224 − 3·72) / 2 = 4, so columns 0, 1 and 2 start at −17,
            // 59 and 135.
            return CRAFT_LISTS.x() + column * (CRAFT_LIST_WIDTH + (CRAFT_LISTS.w() - 3 * CRAFT_LIST_WIDTH) / 2);
        }

        public static Layout layout(int rows) {
            // Fewer than four requested rows still lay out four.
            int r = Math.max(BASE_ROWS, rows);
            // Each extra row shifts everything above the message line up by CELL. At four rows the
            // grid runs from y 18 to 90, just above MESSAGE at 92.
            int top = -(r - BASE_ROWS) * CELL;
            List<Rect> side = new ArrayList<>();
            for (int i = 0; i < SIDE_BUTTONS; i++) {
                side.add(new Rect(SIDE_X, top + 4 + i * SIDE_STEP, SIDE_SIZE, SIDE_SIZE));
            }
            return new Layout(
                    r, top,
                    new Rect(8, top + 6, 112, 9),
                    new Rect(RIGHT_SIDE_X, top + 4, 18, 18),
                    new Rect(122, top + 4, 60, 12),
                    new Rect(8, top + 18, 162, r * CELL),
                    new Rect(174, top + 18, 8, r * CELL),
                    new Rect(8, top + 18, 174, OUTPUT.bottom() - (top + 18)),
                    List.copyOf(side));
        }

        /**
         * How many rows this screen can really use: the requested height, never taller than the
         * surface has room for and never below the four-row base.
         */
        public static int rowsFor(TerminalSettings.Height height, int screenHeight) {
            // Integer division floors the spare height. A 300-pixel screen gives (300 − 4 − 242) /
            // 18 = 3, so fits is 7. A shorter screen is clamped to no extra rows.
            int fits = BASE_ROWS + Math.max(0, (screenHeight - 4 - BASE_HEIGHT) / CELL);
            // A request below four still yields four.
            return Math.max(BASE_ROWS, Math.min(height.rows(), fits));
        }

        /** Order slot {@code index}, row-major (across, then down). */
        public static int orderX(int index) {
            // Index 4 gives x 36 + 18 = 54. orderY gives 46 + 18 = 64.
            return ORDER_GRID.x() + index % 3 * CELL;
        }

        public static int orderY(int index) {
            return ORDER_GRID.y() + index / 3 * CELL;
        }

        public static int inputX(int i) {
            return INPUT.x() + i * CELL;
        }

        public static int inputY(int i) {
            // Every input slot shares one row, so i does not affect y.
            return INPUT.y();
        }

        public static int outputX(int i) {
            return OUTPUT.x() + i * CELL;
        }

        public static int outputY(int i) {
            // Every output slot shares one row, so i does not affect y.
            return OUTPUT.y();
        }

        private Storage() {
        }
    }

    /** The production screen. */
    public static final class Production {

        /** Surface width. */
        public static final int WIDTH = 240;

        /** Surface height. */
        public static final int HEIGHT = 222;

        /** The gap between two drawn tabs. */
        public static final int TAB_GAP = 2;

        /** The title line. */
        public static final Rect TITLE = new Rect(8, 6, 224, 9);

        /** The tab strip; each tab's rectangle grows with its own label. */
        public static final Rect TABS = new Rect(8, 18, 224, 12);

        /** The rows of the current section, below the tabs. */
        public static final Rect LIST = new Rect(8, TABS.y() + TABS.h() + 4, 224, 180);

        // ── The editor pop-up ──

        /** The editor pop-up. */
        public static final Rect POPUP = new Rect(40, 34, 160, 72);

        /** The player's inventory frame, below the pop-up. */
        public static final Rect INVENTORY = new Rect(40, POPUP.y() + POPUP.h() + 16, 162, 54);

        /** The hotbar frame, just under the inventory. */
        public static final Rect HOTBAR = new Rect(40, POPUP.y() + POPUP.h() + 16 + 54 + 4, 162, 18);

        public static final int STORAGE_HEADER_HEIGHT = 14;

        public static final int STORAGE_ROW_HEIGHT = 11;

        /** The list view's rectangles, by name. */
        public static List<Area> areas() {
            return List.of(new Area("title", TITLE), new Area("tabs", TABS), new Area("list", LIST));
        }

        public static List<Area> editorAreas() {
            return List.of(new Area("title", TITLE), new Area("tabs", TABS),
                    new Area("popup", POPUP), new Area("inventory", INVENTORY), new Area("hotbar", HOTBAR));
        }

        /**
         * The tab rectangles for drawn labels of the given widths: the spare room shared out when
         * they fit, equal shares with no overlap when they do not.
         */
        public static List<Rect> tabs(int[] labelWidths) {
            int n = labelWidths.length;
            if (n == 0) {
                return List.of();
            }
            // The room is the strip width less the gaps between tabs. Three tabs leave 224 − 4 =
            // 220.
            int room = TABS.w() - TAB_GAP * (n - 1);
            int total = 0;
            for (int w : labelWidths) {
                total += w;
            }
            int spare = room - total;
            List<Rect> tabs = new ArrayList<>(n);
            int x = TABS.x();
            for (int i = 0; i < n; i++) {
                // Widths 40, 50 and 30 leave 100 spare, giving 74, 83 and 63. Widths 100, 100 and
                // 50 overflow, giving equal shares of 74, 73 and 73.
                int w = spare >= 0 ? labelWidths[i] + share(spare, i, n) : share(room, i, n);
                tabs.add(new Rect(x, TABS.y(), w, TABS.h()));
                // Each next tab starts TAB_GAP past the previous one, so the last one ends at
                // TABS.right().
                x += w + TAB_GAP;
            }
            return tabs;
        }

        private static int share(int room, int i, int n) {
            // The first room % n tabs get one extra pixel, so the shares sum exactly to room. For
            // example, 220 over 3 gives 74, 73 and 73.
            return room / n + (i < room % n ? 1 : 0);
        }

        // ── Rows inside the list, relative to the row ──

        /** The storage's name. */
        public static final Rect STORAGE_NAME = new Rect(2, 2, 110, 9);

        /** The fill in numbers. */
        public static final Rect STORAGE_NUMBERS = new Rect(114, 2, 60, 9);

        /** The fill bar. */
        public static final Rect STORAGE_BAR = new Rect(178, 3, 42, 6);

        /** The indent of entries under a storage header. */
        public static final int STORAGE_INDENT = 8;

        /** A header's height. */
        public static final int HEADER_HEIGHT = 12;

        /** A job row's height: two lines of text. */
        public static final int JOB_HEIGHT = 22;

        public static List<Area> storageAreas() {
            return List.of(new Area("storage name", STORAGE_NAME),
                    new Area("storage numbers", STORAGE_NUMBERS),
                    new Area("storage bar", STORAGE_BAR));
        }

        // ── A queued job ──

        /** The job's item. */
        public static final Rect JOB_ICON = new Rect(2, 3, 16, 16);

        /** The job's title. */
        public static final Rect JOB_TITLE = new Rect(22, 2, 150, 9);

        /** The job's progress bar. */
        public static final Rect JOB_BAR = new Rect(176, 4, 28, 6);

        /** The job's status line. */
        public static final Rect JOB_STATUS = new Rect(22, 12, 182, 9);

        /** The job's cancel button. */
        public static final Rect JOB_CANCEL = new Rect(208, 4, 12, 12);

        public static List<Area> jobAreas() {
            return List.of(new Area("job icon", JOB_ICON), new Area("job title", JOB_TITLE),
                    new Area("job bar", JOB_BAR), new Area("job status", JOB_STATUS),
                    new Area("job cancel", JOB_CANCEL));
        }

        // ── Coprocessor row ──

        /** The processor's icon. */
        public static final Rect CPU_ICON = new Rect(2, 3, 16, 16);

        /** The processor's title. */
        public static final Rect CPU_TITLE = new Rect(22, 2, 120, 9);

        /** The processor's items, one slot each; {@link #cpuItemsShown} may give up the last slot. */
        public static final Rect CPU_ITEMS = new Rect(22, 12, 120, 16);

        /** The processor's slot bar. */
        public static final Rect CPU_SLOT_BAR = new Rect(146, 2, 74, 5);

        /** The processor's buffer bar. */
        public static final Rect CPU_BUFFER_BAR = new Rect(146, 10, 74, 5);

        /** What the processor is doing, in words. */
        public static final Rect CPU_STATE = new Rect(146, 18, 74, 9);

        /** The horizontal step between item slots. */
        public static final int CPU_ITEM_STEP = CELL;

        public static List<Area> cpuAreas() {
            return List.of(new Area("cpu icon", CPU_ICON), new Area("cpu title", CPU_TITLE),
                    new Area("cpu items", CPU_ITEMS), new Area("cpu slot bar", CPU_SLOT_BAR),
                    new Area("cpu buffer bar", CPU_BUFFER_BAR), new Area("cpu state", CPU_STATE));
        }

        /**
         * The slots a row draws: every item when they fit, one fewer than fit when they do not.
         */
        public static int cpuItemsShown(int itemKinds) {
            // 120 / 18 gives six slots. Six kinds show all six, while seven show only five.
            int capacity = CPU_ITEMS.w() / CPU_ITEM_STEP;
            return itemKinds <= capacity ? itemKinds : Math.max(0, capacity - 1);
        }

        // ── Machine row ──

        /** A machine row's height. */
        public static final int MACHINE_HEIGHT = 20;

        public static final Rect MACHINE_ICON = new Rect(2, 2, 16, 16);

        /** The machine's name. */
        public static final Rect MACHINE_NAME = new Rect(22, 1, 150, 9);

        /** The machine's state, below the name. */
        public static final Rect MACHINE_STATE = new Rect(22, 11, 150, 9);

        /** The machine's bar. */
        public static final Rect MACHINE_BAR = new Rect(176, 8, 44, 5);

        public static List<Area> machineAreas() {
            return List.of(new Area("machine icon", MACHINE_ICON), new Area("machine name", MACHINE_NAME),
                    new Area("machine state", MACHINE_STATE), new Area("machine bar", MACHINE_BAR));
        }

        /** The height of one buffer line. */
        public static final int BUFFER_LINE_HEIGHT = 10;

        /**
         * Nine pixels tall within a BUFFER_LINE_HEIGHT of 10, leaving a pixel between lines.
         */
        public static final Rect BUFFER_LINE = new Rect(22, 0, 198, 9);

        /**
         * This fits CPU_ITEMS, which ends at y 28.
         */
        public static final int CPU_HEIGHT = 30;

        private Production() {
        }
    }
}
