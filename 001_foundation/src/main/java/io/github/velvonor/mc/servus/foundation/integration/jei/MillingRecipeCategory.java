/*
 * Shows each milling recipe in JEI as a 90 by 36 panel. The input slot on the left lists every
 * item the recipe's input accepts, and the output slot on the right shows the result. An animated
 * arrow sits between them, with a translated line giving the recipe's work below. The icon and
 * arrow are built once, from the gui helper passed to the constructor, and reused for every recipe
 * drawn.
 */
package io.github.velvonor.mc.servus.foundation.integration.jei;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillingRecipe;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Shows each milling recipe: the input, the result, an animated arrow and the work it takes. */
public final class MillingRecipeCategory implements IRecipeCategory<RecipeHolder<MillingRecipe>> {

    /**
     * Shared with the plugin, which registers the milling recipes and the mill catalyst against
     * this same type, so both land in this category.
     */
    public static final RecipeType<RecipeHolder<MillingRecipe>> TYPE =
            RecipeType.createRecipeHolderType(MachineContent.MILLING_ID);

    private static final int SLOT_Y = 5;
    private static final int ARROW_X = 26;
    private static final int TEXT_Y = 25;
    private static final int TEXT_COLOR = 0xFF808080;
    /**
     * One full sweep of the arrow takes this many ticks for every recipe, whatever that recipe's
     * work value is.
     */
    private static final int ARROW_TICKS = 100;

    private final Component title = Component.translatable("gui.servus_foundation.jei.milling");
    private final IDrawable icon;
    private final IDrawableAnimated arrow;

    public MillingRecipeCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(MachineContent.MILL_ITEM.get());
        this.arrow = guiHelper.createAnimatedRecipeArrow(ARROW_TICKS);
    }

    @Override
    public RecipeType<RecipeHolder<MillingRecipe>> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 90;
    }

    @Override
    public int getHeight() {
        return 36;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<MillingRecipe> holder, IFocusGroup focuses) {
        MillingRecipe recipe = holder.value();
        // The input at x 1 and the output at x 60 share the slot row with the arrow, which is
        // drawn at x 26 between them.
        builder.addInputSlot(1, SLOT_Y).setStandardSlotBackground().addItemStacks(ServusRecipes.items(recipe.input()));
        builder.addOutputSlot(60, SLOT_Y).setStandardSlotBackground().addItemStack(recipe.result());
    }

    @Override
    public void draw(RecipeHolder<MillingRecipe> holder, IRecipeSlotsView recipeSlotsView,
            GuiGraphicsExtractor guiGraphics, double mouseX, double mouseY) {
        arrow.draw(guiGraphics, ARROW_X, SLOT_Y);
        // The work line starts at the arrow's x, below the slot row at y 25, so it sits under the
        // arrow rather than under either slot.
        guiGraphics.text(Minecraft.getInstance().font,
                Component.translatable("gui.servus_foundation.jei.milling.work", holder.value().work()),
                ARROW_X, TEXT_Y, TEXT_COLOR, false);
    }
}
