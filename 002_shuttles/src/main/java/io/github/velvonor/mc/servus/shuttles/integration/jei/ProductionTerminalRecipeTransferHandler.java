/*
 * Makes JEI's recipe-transfer button on crafting recipes work in the production terminal menu.
 * Instead of moving items, it asks the server to open the recipe editor for the clicked recipe.
 * JEI matches it by container class, menu type and the crafting recipe type before calling
 * transferRecipe.
 */
package io.github.velvonor.mc.servus.shuttles.integration.jei;

import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.pattern.OpenRecipeEditorPayload;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ProductionTerminalRecipeTransferHandler
        implements IRecipeTransferHandler<ProductionTerminalMenu, RecipeHolder<CraftingRecipe>> {

    @Override
    public Class<? extends ProductionTerminalMenu> getContainerClass() {
        return ProductionTerminalMenu.class;
    }

    @Override
    public Optional<MenuType<ProductionTerminalMenu>> getMenuType() {
        return Optional.of(ServusShuttlesMenus.PRODUCTION_TERMINAL.get());
    }

    @Override
    public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(ProductionTerminalMenu menu, RecipeHolder<CraftingRecipe> recipe,
                                               IRecipeSlotsView slots, Player player,
                                               boolean maxTransfer, boolean doTransfer) {
        // JEI also calls this with doTransfer false to decide how to show the button; returning
        // null in both cases reports no error, and the packet goes out only on the actual click.
        if (doTransfer) {
            // Only the recipe's identifier is sent, so maxTransfer and the slot views play no
            // part.
            ClientPacketDistributor.sendToServer(new OpenRecipeEditorPayload(recipe.id().identifier()));
        }
        return null;
    }
}
