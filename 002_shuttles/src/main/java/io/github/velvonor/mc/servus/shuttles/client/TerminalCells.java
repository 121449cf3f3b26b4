/*
 * Builds the terminal grid from ClientStock. Each stocked entry becomes a cell, and each craftable
 * stack that no entry matches by item and components becomes a zero-count cell. The cells are
 * sorted by the chosen comparator, then kept only if they pass the view and the search. refresh
 * remembers the stock version, search and settings it last built from and skips rebuilding while
 * all three match. list returns the same backing list, which a rebuild clears and refills.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalSettings;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The terminal's grid contents: the union of stocked and craftable
 * items, sorted, then filtered by view and search. Rebuilt when the
 * inputs change, not every frame.
 */
final class TerminalCells {
    record Cell(ItemStack stack, long count, boolean stocked, boolean craftable) {}

    private final List<Cell> cells = new ArrayList<>();
    private int version = -1;
    private String query = "";
    private TerminalSettings settings;

    /** True when the grid was rebuilt. */
    boolean refresh(String search, TerminalSettings options) {
        // settings starts null and options.equals(null) is false, so the first call always
        // rebuilds.
        if (version == ClientStock.version() && search.equals(query) && options.equals(settings)) {
            return false;
        }
        cells.clear();
        List<Cell> all = new ArrayList<>();
        for (StockEntry entry : ClientStock.entries()) {
            all.add(new Cell(entry.stack(), entry.count(), true, ClientStock.craftable(entry.stack())));
        }
        for (ItemStack stack : ClientStock.craftables()) {
            // Every stocked entry is scanned for every craftable, so the cost grows with entries
            // times craftables.
            boolean stocked = ClientStock.entries().stream()
                    .anyMatch(entry -> ItemStack.isSameItemSameComponents(entry.stack(), stack));
            if (!stocked) {
                all.add(new Cell(stack, 0, false, true));
            }
        }
        var order = TerminalSort.comparator(options.sort(), options.direction());
        // Sorting compares derived keys; cells that are only craftable sort as count 0.
        all.sort((a, b) -> order.compare(key(a), key(b)));
        for (Cell cell : all) {
            boolean visible = switch (options.view()) {
                case ALL -> true;
                case STOCK -> cell.stocked();
                case CRAFTABLE -> cell.craftable();
            };
            if (visible && matches(cell.stack(), search)) {
                cells.add(cell);
            }
        }
        version = ClientStock.version();
        query = search;
        settings = options;
        return true;
    }

    List<Cell> list() {
        return cells;
    }

    private static boolean matches(ItemStack stack, String search) {
        // An empty search keeps every cell; otherwise the hover name, lowercased with the root
        // locale, must contain search as given.
        return search.isEmpty()
                || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(search);
    }

    private static TerminalSort.Key key(Cell cell) {
        // The key's third part is the namespace of the item's registry id.
        Identifier id = BuiltInRegistries.ITEM.getKey(cell.stack().getItem());
        return new TerminalSort.Key(
                cell.stack().getHoverName().getString(),
                cell.stocked() ? cell.count() : 0,
                id.getNamespace());
    }
}
