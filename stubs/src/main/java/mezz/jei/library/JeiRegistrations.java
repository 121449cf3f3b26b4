// Stand-in for JEI's plugin loading: only what Servus calls.
// Records what a plugin registers so a test can read it back.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class JeiRegistrations implements ISubtypeRegistration, IRecipeCategoryRegistration, IRecipeCatalystRegistration,
        IRecipeRegistration, IRecipeTransferRegistration, IGuiHandlerRegistration {
    public record Catalyst(ItemStack ingredient, IRecipeType<?> recipeType) {
    }

    public record Info(List<ItemStack> ingredients, List<Component> description) {
    }

    public record TransferHandler(IRecipeTransferHandler<?, ?> handler, IRecipeType<?> recipeType) {
    }

    public final Map<Item, List<ISubtypeInterpreter<ItemStack>>> subtypeInterpreters = new LinkedHashMap<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final List<Catalyst> catalysts = new ArrayList<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final List<Info> infos = new ArrayList<>();
    public final List<TransferHandler> transferHandlers = new ArrayList<>();
    public final Map<Class<?>, List<IGuiContainerHandler<?>>> guiContainerHandlers = new LinkedHashMap<>();
    public final Map<Class<?>, List<IGhostIngredientHandler<?>>> ghostHandlers = new LinkedHashMap<>();
    public final JeiHelpers helpers = new JeiHelpers();

    /** Runs the plugin's registration phases in JEI's order. */
    public static JeiRegistrations of(IModPlugin plugin) {
        JeiRegistrations r = new JeiRegistrations();
        plugin.registerItemSubtypes(r);
        plugin.registerCategories(r);
        plugin.registerRecipes(r);
        plugin.registerRecipeTransferHandlers(r);
        plugin.registerRecipeCatalysts(r);
        plugin.registerGuiHandlers(r);
        return r;
    }

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypeInterpreters.computeIfAbsent(item, i -> new ArrayList<>()).add(interpreter);
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        categories.addAll(List.of(recipeCategories));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        // Categories get the stub helpers, whose drawables have fixed sizes and draw nothing,
        // unlike JEI's, which render their icons and arrows.
        return helpers;
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, IRecipeType<?>... recipeTypes) {
        for (IRecipeType<?> type : recipeTypes) {
            catalysts.add(new Catalyst(ingredient, type));
        }
    }

    @Override
    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
    }

    @Override
    public void addItemStackInfo(List<ItemStack> ingredients, Component... descriptionComponents) {
        infos.add(new Info(List.copyOf(ingredients), List.of(descriptionComponents)));
    }

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        // Transfer errors made here are plain records holding their type and tooltip; nothing
        // shows them, whereas JEI displays the tooltip to the player.
        return helpers;
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
            IRecipeType<R> recipeType) {
        transferHandlers.add(new TransferHandler(handler, recipeType));
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<T> guiHandler) {
        guiContainerHandlers.computeIfAbsent(guiClass, c -> new ArrayList<>()).add(guiHandler);
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.computeIfAbsent(guiClass, c -> new ArrayList<>()).add(handler);
    }
}
