// Stand-in for JEI's recipe layout: only what Servus calls.
// Records the slots a category lays out, and serves them as slot views.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public class RecipeLayout implements IRecipeLayoutBuilder, IRecipeSlotsView {
    public static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        public final RecipeIngredientRole role;
        public final int x;
        public final int y;
        public final List<ItemStack> stacks = new ArrayList<>();
        public boolean standardBackground;

        public Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            // This only sets a flag for a test to read; nothing is drawn, unlike JEI, where it
            // draws the standard slot background behind the slot.
            standardBackground = true;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            stacks.addAll(itemStacks);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
            stacks.add(itemStack);
            return this;
        }

        @Override
        public Stream<ItemStack> getItemStacks() {
            return stacks.stream();
        }
    }

    public final List<Slot> slots = new ArrayList<>();

    public Slot addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public IRecipeSlotBuilder addInputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.INPUT, x, y);
    }

    @Override
    public IRecipeSlotBuilder addOutputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.OUTPUT, x, y);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return slots.stream().filter(s -> s.role == role).<IRecipeSlotView>map(s -> s).toList();
    }
}
