/*
 * Holds the button ids that recipe-editor menus and their screens must agree on, plus the fixed
 * offsets from a popup's origin to its grid.
 */
package io.github.velvonor.mc.servus.foundation.block;

/**
 * The {@code clickMenuButton} ids shared by the recipe-editor menus and their
 * screens.
 */
public final class RecipeEditorButtons {
    public static final int OPEN_NEW = 102;
    public static final int SAVE = 103;
    public static final int DELETE = 104;
    public static final int CANCEL = 105;
    public static final int EDIT_CLOSED = -1;
    public static final int EDIT_NEW = -2;
    public static final int GRID_OFFSET_X = 6;
    public static final int GRID_OFFSET_Y = 16;

    private RecipeEditorButtons() {
    }

    public static int gridX(int popupX) {
        // For example, a popup at x 100 puts its grid at x 106; gridY adds 16 in the same way.
        return popupX + GRID_OFFSET_X;
    }

    public static int gridY(int popupY) {
        return popupY + GRID_OFFSET_Y;
    }
}
