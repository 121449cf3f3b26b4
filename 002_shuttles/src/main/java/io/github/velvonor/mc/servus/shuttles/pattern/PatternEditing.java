package io.github.velvonor.mc.servus.shuttles.pattern;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/**
 * Validation + save/delete for the 3×3 pattern modeler.
 */
public final class PatternEditing {

    private PatternEditing() {}

    /**
     * <p>{@code editing} non-null → update that slot in place; re-saving the same
     * slot is not a duplicate. {@code editing} null → add at the first free slot.
     * Returns {@code ""} on success, else a reason key. */
    public static String save(ServerLevel level, DataNetwork network, Player player, List<ItemStack> grid,
                              PatternLibrary.Free editing) {
        // Checked before encoding so an empty grid reports "empty" rather than "no_match".
        if (grid.stream().allMatch(ItemStack::isEmpty)) {
            return "empty";
        }
        // Encode first: the duplicate check keys on the encoded recipe and template.
        Optional<EncodedPattern> encoded = encode(level, grid);
        if (encoded.isEmpty()) {
            return "no_match";
        }
        EncodedPattern pattern = encoded.get();

        // Duplicate = same recipe and same template keys (EncodedPattern.sameWork),
        // not recipe alone.
        if (PatternLibrary.contains(level, network, pattern, editing)) {
            return "duplicate";
        }

        PatternLibrary.Free target = editing;
        if (target == null) {
            // Separates "no linked storage" from "every slot taken"; both leave nothing saved.
            if (PatternLibrary.storages(level, network).isEmpty()) {
                return "no_storage";
            }
            Optional<PatternLibrary.Free> free = PatternLibrary.firstFree(level, network);
            if (free.isEmpty()) {
                return "full";
            }
            target = free.get();
        }
        // An edited slot whose storage is unlinked, unloaded or out of range also ends as "full".
        Optional<PatternStorageBlockEntity> storage = storageAt(level, network, target);
        if (storage.isEmpty()) {
            return "full";
        }
        // Overwrites whatever the slot holds; for an edit this replaces the old pattern.
        storage.get().set(target.slot(), pattern);
        return "";
    }

    /** Validate + encode a 3×3 template without saving. Empty when the grid
     * matches no recipe or the result is empty. */
    public static Optional<EncodedPattern> encode(Level level, List<ItemStack> grid) {
        // Same normalization as the EncodedPattern constructor, so matching sees exactly the grid
        // that gets stored.
        List<ItemStack> template = new ArrayList<>();
        for (int i = 0; i < EncodedPattern.GRID; i++) {
            ItemStack in = i < grid.size() ? grid.get(i) : ItemStack.EMPTY;
            template.add(in.isEmpty() ? ItemStack.EMPTY : in.copyWithCount(1));
        }
        Optional<RecipeHolder<CraftingRecipe>> held = CraftingGrid.match(level, template);
        if (held.isEmpty()) {
            return Optional.empty();
        }
        // Rebuild the result via assemble on the real grid, falling back to the
        // recipe's display result.
        ItemStack base = ServusRecipes.displayResult(level, held.get().value());
        // The display result is only the fallback. A result assembled from the template itself
        // takes precedence.
        ItemStack output = EncodedPattern.assembledResult(level, held.get().id().identifier(), template, base);
        if (output.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new EncodedPattern(held.get().id().identifier(), template, output));
    }

    /** Delete an occupied slot. */
    public static boolean delete(ServerLevel level, DataNetwork network, Player player,
                                 PatternLibrary.Free slot) {
        Optional<PatternStorageBlockEntity> storage = storageAt(level, network, slot);
        // An empty or unreachable slot returns false and nothing is cleared.
        if (storage.isEmpty() || storage.get().pattern(slot.slot()).isEmpty()) {
            return false;
        }
        storage.get().clear(slot.slot());
        return true;
    }

    private static Optional<PatternStorageBlockEntity> storageAt(ServerLevel level, DataNetwork network,
                                                                  PatternLibrary.Free slot) {
        for (PatternStorageBlockEntity storage : PatternLibrary.storages(level, network)) {
            // Bounds are checked here, so set and clear never receive an out-of-range slot.
            if (storage.getBlockPos().equals(slot.storage()) && slot.slot() >= 0 && slot.slot() < storage.size()) {
                return Optional.of(storage);
            }
        }
        return Optional.empty();
    }
}
